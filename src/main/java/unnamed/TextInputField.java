package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 文字输入框：支援左右键移动游标、上下键换行，
 * 数字约束时直接键入数字，其他情况打开 MIDP 原生 TextBox。
 */
public class TextInputField extends TextPagePanel implements CommandListener {

    // ============================================================
    // 常數
    // ============================================================

    /** 边框样式一 */
    private static final BoxBorder normalStyle = new BoxBorder(0xE0E0E0, 0xB1B1B1, 1);

    /** 边框样式二 */
    private static final BoxBorder focusStyle = new BoxBorder(0xFEFEFE, 0xCFCFCF, 1);

    /** 输入框外框版面配置 */
    private static final CellLayout fieldLayout = new CellLayout(
            new int[]{6, 2, 6, 2},
            new int[]{4, 2, 4, 2},
            false, normalStyle, focusStyle);

    // ============================================================
    // 字段
    // ============================================================

    /** 输入约束类型（传给 MIDP TextBox） */
    private final int constraints;

    /** 内容最大字元數 */
    private final int maxSize;

    /** TextBox 标题 */
    private String title;

    /** 是否多行模式 */
    private final boolean multiline;

    /** 当前输入游标位置 */
    private int caretPos;

    /** 当前游标所在行号 */
    private int currentLine;

    /** 数字模式标志（确认时逐段校验整数） */
    private boolean longNumber = false;

    /** 确定命令 */
    private Command okCommand = new Command("确定", Command.SCREEN, 0);

    /** 取消命令 */
    private Command cancelCommand = new Command("取消", Command.BACK, 1);

    /** MIDP 原生 TextBox */
    private TextBox textBox;

    /** 内容为空时显示的提示文字 */
    public String placeholder;

    /** 游标闪烁计数器（小于 6 时绘制游标） */
    private int blinkCounter = 5;

    // ============================================================
    // 构造
    // ============================================================

    /**
     * @param text         初始文字
     * @param layout       文字样式
     * @param visibleLines 显示行数
     * @param maxSize      最大字元數
     * @param multiline    是否多行
     * @param constraints  输入约束（MIDP TextBox 约束）
     * @param isLine       visibleLines 以行计（否则以像素计）
     * @param shrinkToText 为 true 时高度随文字行数（至少一行）
     */
    public TextInputField(String text, TextLayout layout,
            int visibleLines, int maxSize, boolean multiline, int constraints,
            boolean isLine, boolean shrinkToText) {
        super(shrinkToText, text, layout, visibleLines, maxSize, isLine);
        // 设置输入框外框样式
        setPadding(fieldLayout);
        // 设置样式的颜色值
        style.color = 0x1E1E1E;
        style.activeColor = 0;

        this.multiline = multiline;
        this.maxSize = maxSize;
        this.constraints = constraints;

        // 数字约束且最大长度超过 10 时视为数字模式
        if (constraints == TextField.NUMERIC && this.maxSize > 10) {
            // More than 10 digits can exceed the int range, so long inputs
            // use another TextBox constraint and are checked in chunks on confirm.
            longNumber = true;
        }

        // 游标默认在内容末尾
        caretPos = text.length();
    }

    // ============================================================
    // 重载
    // ============================================================

    /**
     * 调用父类计算后，更新游标所在行。
     *
     * @param totalHeight 可用高度
     * @return 父类的计算结果
     */
    protected int measureHeight(int totalHeight) {
        // The caret line is recomputed after the parent has laid out the lines again.
        int result = super.measureHeight(totalHeight);
        updateCaretLine();
        return result;
    }

    /**
     * 计算指定行数的输入框高度。
     *
     * @param lineCount 行数
     * @return int 高度
     */
    public static int heightForLines(int lineCount) {
        // 总高度 = 行高 × 行数 + 外框垂直边距
        return TextPagePanel.style.height * lineCount + fieldLayout.verticalMargin();
    }

    /**
     * 输入框占满给定的宽度（不随文字长短变化）。
     *
     * @param maxWidth 可用宽度
     * @return int 原样返回
     */
    protected int measureWidth(int maxWidth) {
        return maxWidth;
    }

    /**
     * 设置 TextBox 标题。
     *
     * @param title 标题文字
     */
    public void setTitle(String title) {
        this.title = title;
    }

    // ============================================================
    // 按键处理
    // ============================================================

    /**
     * 键盘事件：
     * <ul>
     *   <li>14/16：游标左移/右移</li>
     *   <li>12/18：游标上移/下移一行，已在首行/末行时交给父类</li>
     *   <li>0-9 与 25：数字约束时插入数字/删除游标前一字元，否则打开 TextBox</li>
     *   <li>15：数字约束时打开 TextBox</li>
     * </ul>
     *
     * @param keyCode 按键代号
     * @return true 表示已处理
     */
    public boolean onKey(int keyCode) {
        // Left and right fall through to the parent only when the caret is already at the start or
        // end of the text.
        if (keyCode == 14) {
            // 游标左移
            if (caretPos > 0) {
                caretPos--;
                updateCaretLine();
                return true;
            }
        } else if (keyCode == 16) {
            // 游标右移
            if (caretPos < text.length()) {
                caretPos++;
                updateCaretLine();
                return true;
            }
        } else if (keyCode == 12) {
            // 游标上移一行
            if (currentLine > 0) {
                moveLine(false);
                return true;
            }
            // 已在首行，交给父类处理
            if (super.onKey(keyCode)) {
                updateCaretLine();
                return true;
            }
        } else if (keyCode == 18) {
            // 游标下移一行
            if (currentLine < lineCount - 1) {
                moveLine(true);
                return true;
            }
            // 已在末行，交给父类处理
            if (super.onKey(keyCode)) {
                updateCaretLine();
                return true;
            }
        } else {
            // The key code doubles as the digit that gets inserted. Without the numeric
            // constraint, any digit or 25 opens the TextBox and the key is consumed.
            if (keyCode >= 0 && keyCode <= 9 || keyCode == 25) {
                if (constraints == TextField.NUMERIC) {
                    String currentText = getText();
                    String before = currentText.substring(0, caretPos);
                    String after = currentText.substring(caretPos);
                    // At maxSize the digit is ignored but still consumed. For example, "12" with
                    // the caret at 1 plus key 7 gives "172" with the caret at 2.
                    if (keyCode >= 0 && keyCode <= 9 && currentText.length() < maxSize) {
                        // 数字：插入到游标位置
                        setTextAndCaret(
                                new StringBuffer().append(before).append(keyCode).append(after).toString(),
                                caretPos + 1);
                    } else if (keyCode == 25 && currentText.length() > 0 && caretPos > 0) {
                        // 删除游标前一个字元
                        setTextAndCaret(
                                new StringBuffer().append(before.substring(0, before.length() - 1)).append(after).toString(),
                                caretPos - 1);
                    }
                } else {
                    // 其他约束：打开原生 TextBox
                    showTextBox();
                }
                return true;
            }
            // Key 15 opens the TextBox and then still falls through to the parent's onKey.
            if (keyCode == 15 && constraints == TextField.NUMERIC) {
                showTextBox();
            }
        }
        // 其他键交给父类处理
        return super.onKey(keyCode);
    }

    // ============================================================
    // 游标所在行
    // ============================================================

    /**
     * 根据游标位置重新计算所在行号，并调整滚动位置。
     */
    private void updateCaretLine() {
        // The first line whose [start, end] range contains the caret wins, so a position shared by
        // two lines belongs to the earlier one. If no line matches, currentLine ends at lineCount.
        if (lineOffsets != null) {
            // 找游标所在行号（offsets[2i] <= caretPos <= offsets[2i+1]）
            for (currentLine = 0; currentLine < lineCount
                    && (caretPos < lineOffsets[currentLine << 1]
                    || caretPos > lineOffsets[(currentLine << 1) + 1])
                    && (caretPos != 0 || currentLine != 0 || lineOffsets[(currentLine << 1) + 1] != 0);
                    currentLine++) { }
        }

        // 调整滚动位置使游标行可见
        if (currentLine < scrollTop) {
            // This keeps visibleLines rows ending at the caret. With 3 visible lines, scrollTop 0
            // and the caret on line 4, scrollTop becomes 2.
            scrollTop = currentLine;                    // 游标行在上方 → 向上滚
        } else if (currentLine >= scrollTop + visibleLines) {
            scrollTop = currentLine + 1 - visibleLines; // 游标行在下方 → 向下滚
        }
        // 游标位置变化后重新显示游标
        blinkCounter = 0;
    }

    // ============================================================
    // 上下换行
    // ============================================================

    /**
     * 上下换行游标移动：尽量保持游标的水平位置。
     *
     * @param forward true = 下一行，false = 上一行
     */
    private void moveLine(boolean forward) {
        // 当前行开头到游标的渲染宽度（像素）
        int pixelWidth = getStyle().font.stringWidth(
                text.substring(lineOffsets[currentLine << 1], caretPos));
        // A minimum of 1 moves the caret at least one character into the target line when it
        // started at a line start. It then never rests on the target line's start offset, which
        // updateCaretLine would give to the previous line if that line ends there too.
        if (pixelWidth == 0) {
            pixelWidth = 1;
        }

        // The callers have already checked that the target line exists.
        currentLine += forward ? 1 : -1;
        caretPos = lineOffsets[currentLine << 1]; // 移到目标行开头

        // 向右移动直到宽度不小于原位置
        while (caretPos < lineOffsets[(currentLine << 1) + 1]
                && getStyle().font.stringWidth(
                text.substring(lineOffsets[currentLine << 1], caretPos)) < pixelWidth) {
            caretPos++;
        }
        // The line is recomputed from the new caretPos, which also restarts the blink.
        updateCaretLine();
    }

    // ============================================================
    // MIDP 原生 TextBox
    // ============================================================

    /**
     * 打开 MIDP 原生 TextBox 编辑内容。
     * 数字模式时约束使用 TextField.URL，否则使用 constraints。
     */
    private void showTextBox() {
        textBox = null;
        // A new TextBox is built each time. MIDP's TextBox throws IllegalArgumentException if the
        // current text is longer than maxSize or breaks the constraint.
        textBox = new TextBox(title == null ? "" : title,
                getText(), maxSize,
                longNumber ? TextField.URL : constraints);
        AppController.getInstance().showScreen(textBox);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
    }

    public String getInputText() {
        return getText();
    }

    /**
     * TextBox 命令回调处理：
     * <ul>
     *   <li>确定：数字模式时先校验 → 写入文字和游标位置 → 返回画布</li>
     *   <li>取消：返回画布，内容不变</li>
     * </ul>
     *
     * @param command 触发的命令
     * @param screen 当前屏幕
     */
    public void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            if (longNumber) {
                // 数字模式：逐段校验是否为整数
                try {
                    // Each chunk has at most 9 digits, so it fits in an int; the leading "0" makes
                    // a sign in a chunk fail. "123456789012" is checked as "12345678" and then
                    // "9012". An empty string passes, and a failure returns with the TextBox still
                    // shown.
                    String txt = textBox.getString();
                    if (txt.length() > 0) {
                        // 长度超过 9 时每次校验前 8 位
                        while (txt.length() > 9) {
                            Integer.parseInt("0" + txt.substring(0, 8));
                            txt = txt.substring(8);
                        }
                        Integer.parseInt("0" + txt);
                    }
                } catch (Exception e) {
                    // 校验失败，保持 TextBox 打开
                    return;
                }
            }
            // 写入输入框
            setTextAndCaret(textBox.getString(), textBox.getCaretPosition());
            // 返回画布
            AppController.getInstance().showScreen(AppController.getInstance().getCanvas());
        } else if (command == cancelCommand) {
            // 取消：直接返回画布
            AppController.getInstance().showScreen(AppController.getInstance().getCanvas());
        }
    }

    // ============================================================
    // 设置内容
    // ============================================================

    /**
     * 设置内容并将游标移到末尾。
     *
     * @param content 新文字内容
     */
    public void setText(String content) {
        // content must be non-null.
        setTextAndCaret(content, content.length());
    }

    /**
     * 设置文字内容和游标位置。
     *
     * @param content 新文字内容
     * @param cursorPos 游标位置
     */
    public void setTextAndCaret(String content, int cursorPos) {
        // The text is set first so updateCaretLine works on the new line offsets. cursorPos is not
        // clamped to the new length.
        super.setText(content);
        this.caretPos = cursorPos;
        updateCaretLine();
    }

    // ============================================================
    // 绘制
    // ============================================================

    /**
     * 绘制内容。
     * 内容为空且有提示文字时，以灰色显示提示文字；
     * 否则正常渲染内容，并按闪烁状态绘制游标。
     *
     * @param graphics 绘图面板
     * @param x 绘制起点 x
     * @param y 绘制起点 y
     */
    protected void paintBody(Graphics graphics, int x, int y) {
        int cursorX = 0;

        // For empty text, the caret is drawn just after the placeholder's width.
        if ((text == null || text.equals("")) && placeholder != null) {
            // 内容为空 → 显示灰色提示文字
            cursorX = getStyle().font.stringWidth(placeholder);
            graphics.setFont(getStyle().font);
            graphics.setColor(0x999999); // 浅灰色
            graphics.drawString(placeholder, x, y + TextPagePanel.style.padding[1],
                    Graphics.LEFT | Graphics.TOP);
        } else {
            // 有内容 → 计算游标像素位置并渲染各行
            cursorX = getStyle().font.stringWidth(
                    text.substring(lineOffsets[currentLine << 1], caretPos));
            super.paintBody(graphics, x, y);
        }

        // ---- 绘制游标（闪烁） ----
        if (blinkCounter < 6 && hasFocus()) {
            int caretDrawX = x + cursorX;                                       // 游标 x = 起点 + 游标偏移
            // With a line height of 16, currentLine 5 and scrollTop 3, the caret starts at y + 32.
            int caretDrawY = y + getStyle().height * (currentLine - scrollTop); // 游标 y = 起点 + (行号 - 滚动位置) × 行高
            graphics.drawLine(caretDrawX, caretDrawY, caretDrawX, caretDrawY + getStyle().height);
        }
    }

    // ============================================================
    // 游标闪烁
    // ============================================================

    /**
     * 更新游标闪烁状态。
     * hasFocus() 为 true 时计数器在 0-12 间循环，小于 6 时显示游标。
     *
     * @return true 表示状态有变化，需要重绘
     */
    protected boolean tick() {
        boolean hasChanged = false;

        if (hasFocus()) {
            // The counter cycles through 0 to 12, 13 ticks in all. The caret shows for 0–5 and
            // hides for 6–12. A change is reported only at 6 and at the reset.
            if (blinkCounter > 11) {
                // 一轮结束 → 重置，游标重新显示
                blinkCounter = 0;
                hasChanged = true;
            } else {
                blinkCounter++;
                if (blinkCounter == 6) {
                    // 由显示变为隐藏 → 触发重绘
                    hasChanged = true;
                }
            }
        } else {
            // 之前处于隐藏阶段时需要重绘
            if (blinkCounter > 5) {
                hasChanged = true;
            }
            // The counter is parked at 5, the last visible value. Paint also requires
            // hasFocus(), so no caret is drawn while parked.
            blinkCounter = 5;
        }

        return hasChanged;
    }
}
