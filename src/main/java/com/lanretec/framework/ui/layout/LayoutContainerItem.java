/*
 * Builds a scrollable container item from a layout XML element, along with its reusable child
 * templates and a key-to-action table. init creates the platform container, reads its flags and an
 * optional transition effect, and can swap in an included layout. It then walks the children,
 * adding items, storing templates and mapping keys to actions. The item count taken at the end of
 * init is the baseline that separates layout items from items added later through addItem, so
 * removeAllAddedItems and getAddedItemsCount depend on init having run first.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.XMLParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/* item "container" in layout - container with buttons etc */
public class LayoutContainerItem extends LayoutItem {
    /**
     * Matched to FLAG_VALUES by index. Combined names are the OR of their axis bits, e.g.
     * expandtoitems 3 = 1|2, shrinktoitems 12 = 4|8, cyclicscrolling 6144 = 2048|4096.
     */
    static final String[] FLAG_LITERALS = {"expandtoitems", "expandtoitemsx", "expandtoitemsy", "shrinktoitems",
        "shrinktoitemsx", "shrinktoitemsy", "pagedscrolling", "focustonext", "noautofocus", "draintouch", "drainkeys", "cyclicscrolling", "cyclicscrollingx",
        "cyclicscrollingy", "noscroll"};
    static final int[] FLAG_VALUES = {3, 1, 2, 12, 4, 8,
        16, 32, 64, 512, 1024, 6144, 2048, 4096,
        8192};
    static final String[] EFFECT_LITERALS = {"flytop", "flybottom", "flyleft", "flyright", "resizetop", "resizebottom", "resizeleft", "resizeright"};
    static final int[] EFFECT_VALUES = {1, 2, 3, 4, 5, 6, 7,
        8};
    /**
     * Created only by init, and every other method dereferences it, so none of them may be called
     * before init.
     */
    protected MainControl.ItemContainer item;
    /**
     * Number of children present right after init; items at or above this index count as added.
     */
    protected int layoutItemCount;
    /**
     * Template elements by ID, created on the first Template child, so null means the layout had
     * none.
     */
    protected Hashtable templates;
    /**
     * Action names keyed by Integer key code; stays null until the first ActionItem with a
     * non-empty KEY.
     */
    protected Hashtable actions;

    public MainControl.Item getItem() {
        return item;
    }

    public void init(String id, int flags) {
        item = MainControl.getInstance().createItemContainer(id);
        item.setLayoutItem(this);
        item.setFlags(flags);
    }

    protected void init(String id, XMLParser.XMLElement layout) {
        // Both init overloads end up here, so the item exists before the effect is set on it.
        init(id, parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
        item.setEffect(parseFlags(layout.getStringAttributeUpperCaseName("EFFECT"), EFFECT_LITERALS, EFFECT_VALUES), layout.getIntAttributeUpperCaseName("EFFECTTIME"));
        action = layout.getStringAttributeUpperCaseName("ACTION");

        String res_name = layout.getStringAttributeUpperCaseName("INCLUDE");
        if (res_name != null) {
            try {
                // The included file replaces the element whose children are walked below. If
                // loading fails, the error is logged and the original element's children are used
                // instead.
                layout = loadXmlLayout(res_name);
            } catch (XMLParser.XMLException e) {
                FactoryLogger.getLogger().write("Error parsing layout " + layout);
                e.printStackTrace();
            } catch (IOException e) {
                FactoryLogger.getLogger().write("Error opening layout file " + layout);
                e.printStackTrace();
            }
        }
        for (Enumeration layoutItems = layout.enumerateChildren(); ((null != layoutItems) && layoutItems.hasMoreElements());) {
            XMLParser.XMLElement child = (XMLParser.XMLElement) (layoutItems.nextElement());
            if (child.getName().equalsIgnoreCase("Item")) {
                String name = child.getStringAttributeUpperCaseName("ID");
                addChildItem(item, child, name);
            } else
                if (child.getName().equalsIgnoreCase("Template")) {
                    if (null == templates) {
                        templates = new Hashtable();
                    }
                    // A duplicate ID replaces the earlier template.
                    templates.put(child.getStringAttributeUpperCaseName("ID"), child);
                } else
                    if (child.getName().equalsIgnoreCase("ActionItem")) {
                        String key = child.getStringAttributeUpperCaseName("KEY");
                        if ((null != key) && (key.length() > 0)) {
                            int k = parseFlags(key, KEY_LITERALS, KEY_VALUES);
                            // no named key matched - use the character itself
                            if (0 == k) {
                                k = key.charAt(0);
                            }
                            if (null == actions) {
                                actions = new Hashtable();
                            }
                            actions.put(new Integer(k), child.getStringAttributeUpperCaseName("ACTION"));
                        }
                    }

        }

        // Taken after all Item children are appended, so items later built from templates sit
        // above this count.
        layoutItemCount = item.itemCount();
    }

    public LayoutItem findItem(String name) {
        return item.findItem(name);
    }

    public boolean isTemplateExist(String templateID) {
        return (templates != null) && templates.containsKey(templateID);
    }

    public LayoutItem addItem(String templateID, String name) {
        // Returns null when the layout defined no templates; otherwise the stored template element
        // is built into a new child under the given name.
        return (templates != null) ? addChildItem(item, (XMLParser.XMLElement) templates.get(templateID), name) : null;
    }

    public boolean removeItem(String id) {
        return item.removeItem(id);
    }

    public void removeAllAddedItems() {
        // Removes from the last index downward, e.g. 3 layout items plus 2 added removes index 4,
        // then index 3. This assumes added items were appended after the layout ones.
        while (item.itemCount() > layoutItemCount) {
            item.removeItem(item.itemCount() - 1);
        }
    }

    public int getAddedItemsCount() {
        return item.itemCount() - layoutItemCount;
    }

    public void clearItems() {
        item.clearItems();
    }

    public void layoutItems() {
        item.layoutItems();
    }

    public MainControl.ItemContainer getContainer() {
        return item;
    }

    public boolean onKey(MainControl.Item item, int key, int keyCode) {
        if (actions != null) {
            Integer k = new Integer(keyCode);
            if (actions.containsKey(k)) {
                // A mapped key code is always consumed. Key values 0, 1 and 2 post the action with
                // 0, 4 and 2, and any other value posts nothing.
                switch (key) {
                case 0:
                    item.postAction((String) actions.get(k), 0);
                    break;

                case 1:
                    item.postAction((String) actions.get(k), 4);
                    break;

                case 2:
                    item.postAction((String) actions.get(k), 2);
                    break;

                default:
                }
                return true;
            }
        }
        return super.onKey(item, key, keyCode);
    }
}
