/*
 * Shows staged text in a text control and passes link clicks and menu choices to the app's command
 * processor. onActivate must receive a WizardViewParams; it creates the control and resets the
 * app's stages from the stored stages and position. onDeactivate drops the control and copies the
 * app's hlPos back into the params, so a later activation with the same params object resumes
 * there. getMenu adds an exit item only when no soft key has flag bit 2 or 8 set.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlText;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;

class WizardView extends ViewBase implements ControlText.TextListener {

    /**
     * Kept after deactivation so the saved position outlives the control.
     */
    private WizardViewParams wizardParams;

    public ControlText controlText;

    static class WizardViewParams {
        String stages;
        int pos;

        WizardViewParams(String stages) {
            this.stages = stages;
        }
    }

    // event handling
    @Override
    public int getId() {
        return UIDefines.VIEW_ID_WIZARD;
    }

    @Override
    public ControlBase getControl() {
        return controlText;
    }

    @Override
    public void onActivate(Object params) {
        // A params object of another type throws ClassCastException here, and null params fails on
        // the next line.
        wizardParams = (WizardViewParams) params;
        controlText = getUIManager().createConttrolText(this);
        VVMApp.getVVMApp().resetStages(wizardParams.stages, wizardParams.pos);
    }

    /**
     * Needs a prior activation, since wizardParams is null before one; the new stages only reach
     * the app at the next onActivate.
     */
    public void setStages(String stages) {
        wizardParams.stages = stages;
        wizardParams.pos = 0;
    }

    @Override
    public void onDeactivate() {
        controlText = null;
        if(wizardParams != null) {
            // The next onActivate passes this position to resetStages.
            wizardParams.pos = VVMApp.getVVMApp().hlPos;
        }
    }

    @Override
    public void onLink(String linkData) {
        VVMApp.getVVMApp().processCommand(linkData, null);
    }

    // menu and button handling
    private static final int COMMAND_EXIT = 1000;

    @Override
    public MenuItemWrapper[] getMenu(Object context) {
        if(controlText != null) {
            MenuItemWrapper[] softKeys = controlText.getSoftKeys();
            boolean wasBack = false;
            if(softKeys != null) {
                // look for a soft key that already acts as back or cancel
                for(int i = 0; i < softKeys.length; i++) {
                    if((softKeys[i].flags & 2) != 0)
                        wasBack = true;
                    else if((softKeys[i].flags & 8) != 0)
                        wasBack = true;
                }
            }

            if(!wasBack) {
                // Example: three unflagged soft keys give a four-slot array with exit at index 0
                // and the keys at 1 to 3; null soft keys give exit alone.
                MenuItemWrapper[] items = new MenuItemWrapper[(softKeys != null ? softKeys.length : 0) + 1];

                items[0] = new MenuItemWrapper(8, COMMAND_EXIT, null,  null);
                if (softKeys != null) {
                    System.arraycopy(softKeys, 0, items, 1, softKeys.length);
                }

                softKeys = items;
            }

            // When a flagged key exists, the control's own array is returned unchanged.
            return softKeys;
        }

        // No menu before activation or after deactivation.
        return null;
    }

    @Override
    public void onMenu(int id, Object context) {
        switch(id) {
            case 419585:
            case 419586:
                // Both ids send the context, cast to String, as the command text.
                VVMApp.getVVMApp().processCommand((String) context, null);
                break;
            case COMMAND_EXIT:
                VVMApp.getVVMApp().processCommand("EXIT", null);
                break;
        }
    }

    @Override
    public boolean onKey(int keyEvent, int keyCode) {
        // Returning false leaves key and touch events unhandled by this view.
        return false;
    }

    @Override
    public boolean onTouch(int touchEvent, int x, int y) {
        return false;
    }

    @Override
    public void onMenuOpened() {
    }

    @Override
    public void onMenuClosed() {
    }
}
