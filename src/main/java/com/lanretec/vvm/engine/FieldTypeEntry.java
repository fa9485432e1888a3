package com.lanretec.vvm.engine;

/**
 * Maps a settings field type name to its numeric value
 */
class FieldTypeEntry
{
    /**
     * The name must match the text of a field's type element exactly, case included.
     */
    FieldTypeEntry(ProtocolManager.SettingsField owner, String s, int val)
    {
        this.owner = owner;
        name = s;
        value = val;
    }

    final ProtocolManager.SettingsField owner;
    String                                                   name;
    int                                                         value;
}
