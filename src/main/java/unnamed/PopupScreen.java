package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Root screen that MainCanvas paints and feeds keys. It holds five layers: 0 header, 1 bottom bar,
 * 2 page body, 3 modal dialog and 4 the open menu. Keys go to the open menu first, else to the
 * modal, else to the page's soft keys and body.
 */
public class PopupScreen extends Component {
    /**
     * Frame of modal dialogs. Callers add its verticalMargin() to the dialog heights they pass.
     */
    public static final CellLayout defaultPanelStyle = new CellLayout(null, Fonts.getSlotRow(4), false, new BoxBorder(0xF4FBFE, 0x5C9ACB, 2), null);
    private static final BoxBorder menuFrame = new BoxBorder(0x295182, 0x1B3A5E, 1);
    private static final CellLayout menuStyle = new CellLayout(null, Fonts.getSlotRow(2), false, menuFrame, menuFrame);
    private final Component[] layers = new Component[5];
    /** Open menu levels, the last one on top. */
    private final Vector menus = new Vector();
    private MenuItem[] menuItems;
    private MenuItem leftCommand;
    private MenuItem rightCommand;
    private MenuItem modalLeft;
    private MenuItem modalRight;
    private int modalX;
    private int modalY;
    private int modalWidth;
    private int modalHeight;
    private int lastDialogId = 0;
    private int dialogId = -1;

    /**
     * Header on top, bar at the bottom; the body fills the rest and takes the focus.
     */
    public void setContent(Component header, Component bar, ScrollableList body) {
        int top = 0;
        int bottom = getMaxHeight();
        if (header != null) {
            header.setPosition(this, 0, 0, getMaxWidth(), Integer.MIN_VALUE);
            top = header.getMaxHeight();
        }
        if (bar != null) {
            bar.setPosition(this, 0, 0, getMaxWidth(), Integer.MIN_VALUE);
            bottom -= bar.getMaxHeight();
            bar.setPosition(this, 0, bottom);
        }
        body.setPosition(this, 0, top, getMaxWidth(), bottom - top);
        body.setFocused(true);
        layers[0] = header;
        layers[1] = bar;
        layers[2] = body;
        requestRefresh();
    }

    public ScrollableList getContent() {
        return (ScrollableList) layers[2];
    }

    /**
     * The left soft key opens these items as a menu; null clears the left key.
     */
    public void setMenuItems(MenuItem[] items) {
        menuItems = items;
        leftCommand = null;
        requestRefresh();
    }

    public void setLeftCommand(MenuItem item) {
        leftCommand = item;
        menuItems = null;
        requestRefresh();
    }

    public void setRightCommand(MenuItem item) {
        rightCommand = item;
        requestRefresh();
    }

    /**
     * Opens a context menu whose top is at y, moved up when it would reach the bottom bar.
     */
    public void showPopupMenu(MenuItem[] items, int y) {
        hidePopupMenu();
        openMenu(items, 0, y);
    }

    public void hidePopupMenu() {
        menus.removeAllElements();
        layers[4] = null;
        requestRefresh();
    }

    public String getLeftText() {
        if (layers[4] != null) {
            return "选择";
        }
        if (layers[3] != null) {
            return modalLeft == null ? "" : modalLeft.getLabel();
        }
        if (menuItems != null) {
            return "选项";
        }
        return leftCommand == null ? "" : leftCommand.getLabel();
    }

    public String getRightText() {
        if (layers[4] != null) {
            return "返回";
        }
        if (layers[3] != null) {
            return modalRight == null ? "" : modalRight.getLabel();
        }
        return rightCommand == null ? "" : rightCommand.getLabel();
    }

    /**
     * Shows the text in a framed dialog, scrollable when it is long. Returns the new dialog id.
     */
    public int showDialog(String text, MenuItem left, MenuItem right) {
        ScrollableList list = new ScrollableList();
        int maxHeight = getMaxHeight() * 3 / 4;
        int id = showDialog(list, maxHeight, left, right);
        TextPagePanel panel = new TextPagePanel(text);
        panel.setAlignment(1);
        list.append(panel);
        // Shrinks the frame to the text and centres it again.
        int height = list.getContentSize() + defaultPanelStyle.verticalMargin();
        if (height < maxHeight) {
            list.setFixedHeight(list.getContentSize());
            modalHeight = height;
            modalY = getMaxHeight() - height >> 1;
            list.moveTo(modalY + defaultPanelStyle.marginSum(1));
        }
        return id;
    }

    /**
     * Shows the body as the modal layer in a centred frame totalHeight high (frame margins
     * included), with left and right soft keys. Returns the new dialog id.
     */
    public int showDialog(Component body, int totalHeight, MenuItem left, MenuItem right) {
        hidePopupMenu();
        modalWidth = getMaxWidth() - 20;
        modalHeight = Math.min(totalHeight, getMaxHeight());
        modalX = getMaxWidth() - modalWidth >> 1;
        modalY = getMaxHeight() - modalHeight >> 1;
        body.setPosition(this, modalX + defaultPanelStyle.marginSum(0), modalY + defaultPanelStyle.marginSum(1),
            modalWidth - defaultPanelStyle.horizontalMargin(), modalHeight - defaultPanelStyle.verticalMargin());
        body.setFocused(true);
        modalLeft = left;
        modalRight = right;
        layers[3] = body;
        dialogId = ++lastDialogId;
        requestRefresh();
        return dialogId;
    }

    public boolean isVisible(int layer) {
        return layers[layer] != null;
    }

    /**
     * Id of the dialog shown now, -1 when none is shown.
     */
    public int getDialogId() {
        return dialogId;
    }

    public Component getModalItem() {
        return layers[3];
    }

    /**
     * Closes the modal and any menu; the page's soft keys show again.
     */
    public void clearModal() {
        hidePopupMenu();
        layers[3] = null;
        modalLeft = null;
        modalRight = null;
        dialogId = -1;
        requestRefresh();
    }

    public String getScreenSize() {
        return getMaxWidth() + "x" + getMaxHeight();
    }

    /**
     * Builds one menu level of numbered rows at x. A y of -1 puts it right above the bottom bar.
     */
    private void openMenu(MenuItem[] items, int x, int y) {
        int limit = layers[1] == null ? getMaxHeight() : layers[1].getY();
        ScrollableList list = new ScrollableList();
        list.setPadding(menuStyle);
        list.wrapAround = true;
        list.setTag(items);
        MenuItem2[] rows = new MenuItem2[items.length];
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            rows[i] = new MenuItem2(items[i], i + 1);
            width = Math.max(width, rows[i].getTitle().getTextWidth() + rows[i].getPadding().horizontalMargin());
        }
        width = Math.min(width + MenuItem2.getIconAreaWidth() + menuStyle.horizontalMargin(), getMaxWidth());
        if (x + width > getMaxWidth()) {
            x = getMaxWidth() - width;
        }
        list.setPosition(this, x, 0, width, limit);
        list.setFocused(true);
        for (int i = 0; i < rows.length; i++) {
            list.append(rows[i]);
        }
        int height = Math.min(list.getContentSize() + menuStyle.verticalMargin(), limit);
        list.setFixedHeight(height);
        if (y == -1 || y + height > limit) {
            y = limit - height;
        }
        list.moveTo(y < 0 ? 0 : y);
        menus.addElement(list);
        layers[4] = list;
        requestRefresh();
    }

    /**
     * Opens the submenu of the item, or closes all menus and sends the item's command.
     */
    private void pickMenuItem(ScrollableList menu, int index) {
        MenuItem[] items = (MenuItem[]) menu.getTag();
        if (index < 0 || index >= items.length) {
            return;
        }
        if (items[index].getChildren() != null) {
            menu.selectItem(index);
            openMenu(items[index].getChildren(), menu.getX() + (menu.getMaxWidth() >> 1), menu.getItem(index).getVisibleY());
        } else {
            hidePopupMenu();
            AppController2.getInstance().handleCommand(items[index].getId());
        }
    }

    private void closeMenuLevel() {
        menus.removeElementAt(menus.size() - 1);
        layers[4] = menus.isEmpty() ? null : (Component) menus.lastElement();
    }

    protected int measureWidth(int maxWidth) {
        return maxWidth;
    }

    protected int measureHeight(int maxHeight) {
        return maxHeight;
    }

    protected boolean tick() {
        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            Component layer = layers[i];
            if (layer != null) {
                changed |= layer.update();
            }
        }
        for (int i = 0; i < menus.size(); i++) {
            changed |= ((Component) menus.elementAt(i)).update();
        }
        return changed;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    /**
     * 1. An open menu: 12/18 move, 1-9 pick, 15/21 pick the selected row, 22/26 close a level.
     * 2. A modal: 21/22 send its left/right command, other keys go to its body and then to
     * AppController2.onKeyPressed. 3. The page: 21 opens the menu or sends the left command, 22
     * sends the right command, other keys go to the body and then to AppController2.onSoftKey.
     */
    public boolean onKey(int keyCode) {
        requestRefresh();
        ScrollableList menu = (ScrollableList) layers[4];
        if (menu != null) {
            if (keyCode == 12 || keyCode == 18) {
                menu.handleKey(keyCode);
            } else if (keyCode >= 1 && keyCode <= 9) {
                pickMenuItem(menu, keyCode - 1);
            } else if (keyCode == 15 || keyCode == 21) {
                pickMenuItem(menu, menu.getSelectedIndex());
            } else if (keyCode == 22 || keyCode == 26) {
                closeMenuLevel();
            }
            return true;
        }
        Component modal = layers[3];
        if (modal != null) {
            if (keyCode == 21) {
                if (modalLeft != null) {
                    AppController2.getInstance().handleCommand(modalLeft.getId());
                }
            } else if (keyCode == 22) {
                if (modalRight != null) {
                    AppController2.getInstance().handleCommand(modalRight.getId());
                }
            } else if (!modal.handleKey(keyCode)) {
                AppController2.getInstance().onKeyPressed(keyCode);
            }
            return true;
        }
        if (keyCode == 21) {
            if (menuItems != null) {
                openMenu(menuItems, 0, -1);
            } else if (leftCommand != null) {
                AppController2.getInstance().handleCommand(leftCommand.getId());
            }
        } else if (keyCode == 22) {
            if (rightCommand != null) {
                AppController2.getInstance().handleCommand(rightCommand.getId());
            }
        } else if (layers[2] == null || !layers[2].handleKey(keyCode)) {
            AppController2.getInstance().onSoftKey(keyCode);
        }
        return true;
    }

    /**
     * Paints header, body and bar, then the framed modal, then the menu levels from the bottom up.
     */
    protected void paintBody(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, getMaxWidth(), getMaxHeight());
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, getMaxWidth(), getMaxHeight());
        for (int i = 0; i < 3; i++) {
            paintLayer(graphics, layers[i]);
        }
        Component modal = layers[3];
        if (modal != null) {
            graphics.setClip(0, 0, getMaxWidth(), getMaxHeight());
            defaultPanelStyle.frame.paint(graphics, modalX, modalY, modalWidth, modalHeight);
            paintLayer(graphics, modal);
        }
        for (int i = 0; i < menus.size(); i++) {
            paintLayer(graphics, (Component) menus.elementAt(i));
        }
    }

    private void paintLayer(Graphics graphics, Component layer) {
        if (layer != null) {
            graphics.setClip(layer.getX(), layer.getY(), layer.getMaxWidth(), layer.getMaxHeight());
            layer.paint(graphics, 0);
        }
    }
}
