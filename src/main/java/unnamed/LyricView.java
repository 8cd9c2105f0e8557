/*
 * Scrolls timed lyric lines in two shared views and keeps the highlighted line in step with the
 * audio position. setLyrics and updateLyrics store the parser statically and make both views
 * compute wrap points with layoutLines. tick then moves each view's current index through
 * findCurrentLine and animates the move by counting scrollOffset down, and paintBody draws the
 * current line with its neighbours above and below. The active flag, lyric source and time offset
 * are static and shared by both views, while index, layout and scroll belong to each view. getView
 * must run before setLyrics or updateLyrics, because those dereference both instances.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * LyricView - 歌词显示视图类
 * 负责显示歌词滚动界面和歌词时间调整功能
 */
public class LyricView extends Component {
    
    /**
     * 默认字体：使用小字体，高度+6用于行间距
     */
    private Font font = AppController.smallFont;
    /**
     * Each wrapped segment and each scroll step uses this height; with a font height of 12, a
     * segment takes 18 pixels.
     */
    private final int lineHeight = font.getHeight() + 6;
    
    /**
     * 歌词激活状态标志
     */
    private static boolean active = false;
    
    /**
     * 歌词数据源
     */
    private static LrcParser lyrics;
    
    /**
     * 时间偏移（毫秒），可手动调整歌词显示时间
     */
    private static int timeOffset = 0;
    
    /**
     * 时间偏移文本，用于在界面上显示偏移信息
     */
    private static String offsetText = "";
    
    /**
     * 歌词时间数组（秒）
     */
    private int[] times;
    
    /**
     * 歌词文本数组
     */
    private String[] lines;
    
    /**
     * 歌词分隔点二维数组
     * 第一维：歌词行索引，第二维：该行的分隔点位置
     * null表示该行不需要分隔（单行显示）
     */
    private int[][] lineBreaks;
    
    /**
     * 当前显示的歌词行索引
     */
    private int currentIndex = 0;
    
    /**
     * 两个歌词视图实例
     */
    private static LyricView secondaryView;
    /**
     * The primary view centres the current line and handles the timing keys; the secondary view
     * pins the current line to the top and shows the loading animation while the player reports
     * active.
     */
    private static LyricView primaryView;
    
    /**
     * 无歌词标志
     */
    private static boolean noLyrics = false;
    
    /**
     * 需要重新布局标志
     */
    private boolean needsRelayout = false;
    
    /**
     * 歌词分隔符：按优先级尝试的分隔字符
     */
    private static final String[] breakChars = new String[] {
        "\n",   // 换行符
        " ",    // 空格
        "　"    // 中文空格
    };
    
    /**
     * 滚动偏移量（像素），用于歌词滚动动画
     */
    private int scrollOffset = 0;
    
    /**
     * 加载动画帧计数器
     */
    private int animFrame = -1;
    
    /**
     * 加载动画文本
     * 显示"歌曲缓冲中"及其动画效果
     */
    private static final String[] loadingFrames = new String[] {
        "歌曲缓冲中",
        "歌曲缓冲中.",
        "歌曲缓冲中..",
        "歌曲缓冲中..."
    };

    /**
     * Instances come only from getView.
     */
    private LyricView() { }

    /**
     * 获取歌词视图实例
     * 单例模式，确保只创建两个视图实例
     * 
     * @param viewType 视图类型（0=主视图，其他=次视图）
     * @return LyricView实例
     */
    public static LyricView getView(int viewType) {
        // 懒加载初始化
        if (LyricView.primaryView == null) {
            // Both views are created together the first time primaryView is null, so every later
            // call sees two non-null views.
            LyricView.secondaryView = new LyricView();
            LyricView.primaryView = new LyricView();
        }
        
        // 根据viewType返回对应视图
        return viewType == 0 ? LyricView.primaryView : LyricView.secondaryView;
    }

    /**
     * 设置歌词数据
     * 开始歌词显示
     * 
     * @param newLyrics 新的歌词数据源
     */
    public static void setLyrics(LrcParser newLyrics) {
        // noLyrics is cleared before layout because layoutLines, called inside updateLyrics, may
        // set it again when the parser has no timestamps.
        LyricView.noLyrics = false;
        updateLyrics(newLyrics);
        LyricView.timeOffset = 0;
        LyricView.active = true;
        
        // 重置两个视图的当前歌词索引
        LyricView.primaryView.currentIndex = 0;
        // layoutLines keeps currentIndex, so the index must be reset here or it could point past
        // the end of the new lyrics.
        LyricView.secondaryView.currentIndex = 0;
    }

    /**
     * 更新歌词数据
     * 当歌词内容发生变化时更新显示
     * 
     * @param newLyrics 新的歌词数据源
     */
    public static void updateLyrics(LrcParser newLyrics) {
        // 只有当歌词数据真正发生变化时才更新
        if (LyricView.lyrics == null || newLyrics == null || !LyricView.lyrics.equals(newLyrics)) {
            // Layout is skipped when an equal parser is passed again, which keeps the existing
            // breaks; a null on either side always lays out again, and a null source leaves
            // lineBreaks null so the views stop.
            LyricView.lyrics = newLyrics;
            // 重新布局两个视图
            LyricView.primaryView.layoutLines();
            LyricView.secondaryView.layoutLines();
        }
    }

    /**
     * 布局歌词行
     * 计算每行歌词的显示布局，包括自动换行处理
     */
    private void layoutLines() {
        // Clearing lineBreaks first means that a deferral, a missing source or an exception leaves
        // no layout, which tick, onKey and paintBody all treat as nothing to draw.
        lineBreaks = null;
        needsRelayout = false;
        try {
            if (lyrics != null) {
                // 检查是否有有效的歌词数据
                if (lyrics.getLyricTimes() != null &&
                    lyrics.getLyricTimes().length > 0) {
                    
                    // 检查绘制高度是否有效
                    if (getDrawHeight() == 0) {
                        // A zero draw height cannot be laid out, so layout is deferred until
                        // tick() sees a positive height.
                        needsRelayout = true;
                    } else {
                        // 计算可用的显示宽度
                        int maxWidth = getDrawWidth() - 8;
                        // lineBreaks is sized from times but indexed by lines in the loop, so
                        // texts and times are expected to have the same length.
                        times = lyrics.getLyricTimes();
                        lines = lyrics.getLyricTexts();
                        lineBreaks = new int[times.length][];
                        
                        // 遍历每行歌词进行布局
                        for (int i = 0; i < lines.length; i++) {
                            // 检查当前行是否超出显示宽度
                            if (font.stringWidth(lines[i]) > maxWidth) {
                                // Only lines wider than the draw width minus 8 are wrapped;
                                // narrower lines keep a null entry, which the drawing code reads
                                // as one segment.
                                int breakPoint = -1;
                                
                                // 按优先级尝试每个分隔符
                                for (int bi = 0; bi < breakChars.length && breakPoint == -1; bi++) {
                                    // The break characters are tried in order, and the loop stops
                                    // at the first one that gives a usable position.
                                    breakPoint = lines[i].indexOf(breakChars[bi]);
                                    
                                    // 确保分隔点不在开头或结尾附近
                                    if (breakPoint <= 2 || breakPoint >= lines[i].length() - 3) {
                                        // A match in the first three characters or the last three
                                        // is rejected so that neither segment is tiny; in a
                                        // 10-character line only positions 3 to 6 are kept.
                                        breakPoint = -1;
                                    }
                                }
                                
                                // 如果没有找到合适的分隔符，使用中点分割
                                if (breakPoint == -1) {
                                    // The fallback splits at the midpoint; for example, a
                                    // 9-character line breaks at 4.
                                    breakPoint = lines[i].length() >> 1;
                                }
                                
                                // 检查前后段是否还需要进一步分割
                                boolean needFirstSplit = font.stringWidth(lines[i].substring(0, breakPoint)) > maxWidth;
                                // The width test for the second part skips the character at
                                // breakPoint.
                                boolean needSecondSplit = font.stringWidth(lines[i].substring(breakPoint + 1)) > maxWidth;
                                
                                // 创建分隔点数组（至少包含分隔点和结尾）
                                lineBreaks[i] = new int[2 + (needFirstSplit ? 1 : 0) + (needSecondSplit ? 1 : 0)];
                                
                                // Each entry holds segment end offsets in ascending order and ends
                                // with the text length, with at most four entries. An extra split
                                // halves a part once, without checking its width again. Example:
                                // length 20, break at 10 and both halves too wide gives {5, 10,
                                // 15, 20}.
                                int idx = 0;
                                // 如果前半段需要分割，添加分隔点
                                if (needFirstSplit) {
                                    // The first part is split at its own midpoint.
                                    lineBreaks[i][idx] = breakPoint >> 1;
                                    idx++;
                                }
                                
                                // 添加主分隔点
                                lineBreaks[i][idx] = breakPoint;
                                idx++;
                                
                                // 如果后半段需要分割，添加分隔点
                                if (needSecondSplit) {
                                    // The shift binds more loosely than the addition, so this is
                                    // (length + breakPoint) / 2, the middle of the second part.
                                    lineBreaks[i][idx] = lines[i].length() + breakPoint >> 1;
                                    idx++;
                                }
                                
                                // 添加结尾
                                lineBreaks[i][idx] = lines[i].length();
                            }
                        }
                    }
                } else {
                    // 没有有效的歌词数据
                    noLyrics = true;
                }
            }
        } catch (Exception ignored) {
            // 异常处理，忽略错误
        }
    }

    /**
     * 前进动画帧
     * 用于歌词滚动动画和加载动画
     * 
     * @return 是否需要继续动画
     */
    protected boolean tick() {
        // A true return asks for another frame; false means the view is idle.
        try {
            // 如果是次要视图且播放器活跃，播放加载动画
            if (equals(secondaryView) && AudioPlayer.getInstance().isActive()) {
                // While the player is active, the secondary view only counts animation frames, and
                // its lyric index does not move.
                animFrame++;
                return true;
            }
            
            // 重置动画帧
            animFrame = -1;
            
            // 检查是否需要重新布局
            if (needsRelayout && getDrawHeight() > 0) {
                // This finishes a layout that layoutLines deferred while the draw height was zero.
                needsRelayout = false;
                layoutLines();
            }
            
            // 处理滚动动画
            if (scrollOffset > 0) {
                // The scroll moves 2 pixels per tick and is clamped at zero; an offset of 27 takes
                // 14 ticks. No new line is picked until it finishes.
                scrollOffset -= 2;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                return true;
            }
            
            // 检查歌词数据是否有效
            if (!active || lyrics == null || lineBreaks == null || lineBreaks.length <= 0) {
                // The view stays idle without the shared active flag or a layout.
                return false;
            }
            
            // 检查是否到达最后一行
            if (currentIndex >= times.length - 1) {
                // Reaching the last line clears the shared active flag, which stops both views
                // until notifyChanged or setLyrics runs.
                active = false;
                return false;
            }
            
            // 查找当前应该显示的歌词行
            int newIndex = findCurrentLine();
            // When the index is unchanged, nothing starts a scroll.
            if (newIndex == currentIndex) {
                return false;
            }
            
            // 根据不同视图设置滚动偏移量
            if (equals(secondaryView)) {
                // 次要视图：滚动当前行的高度
                scrollOffset = (lineBreaks[currentIndex] == null ? 1 : lineBreaks[currentIndex].length) * lineHeight;
            } else {
                // 主要视图：滚动当前行与新行高度的平均值
                scrollOffset = ((lineBreaks[currentIndex] == null ? 1 : lineBreaks[currentIndex].length) +
                               (lineBreaks[newIndex] == null ? 1 : lineBreaks[newIndex].length)) * lineHeight >> 1;
            }
            
            // scrollOffset is computed from the old index before it changes, and paintBody adds it
            // to y, so the new line starts lower and slides up. The primary view uses half the sum
            // of the old and new heights because centring moves by half of each; old 1 segment and
            // new 3 segments at 18 pixels give 36.
            currentIndex = newIndex;
            return true;
        } catch (Exception ignored) {
            // 异常处理
            return false;
        }
    }

    /**
     * 通知歌词数据已更改
     * 重新计算当前歌词位置
     */
    public void notifyChanged() {
        if (lyrics != null && lineBreaks != null && lineBreaks.length > 0) {
            if (currentIndex >= times.length - 1) {
                // From the last line the search starts again at the first, and the lyric follows
                // playback again.
                currentIndex = 0;
            }
            // This turns the shared flag back on for both views, including after tick cleared it
            // at the last line.
            active = true;
            // The index is recomputed from the player position and jumps there without animation,
            // because the scroll is cleared on the next line.
            currentIndex = findCurrentLine();
            scrollOffset = 0;
        }
    }

    /**
     * 查找当前播放位置对应的歌词行
     * 根据音频播放位置计算应该显示的歌词索引
     * 
     * @return 歌词行索引
     */
    private int findCurrentLine() {
        try {
            // The search starts from the current index, so normal playback only steps forward one
            // or two lines. getPosition()/1000 plus timeOffset is compared with the times scaled
            // by 1000. A positive offset therefore switches lines earlier; +500 moves each change
            // half a second sooner.
            int index = currentIndex;
            // 获取当前播放位置（毫秒）并加上时间偏移
            long position = AudioPlayer.getInstance().getPosition() / 1000L + timeOffset;
            
            // 向后推进，直到下一行的时间不早于当前位置
            while (position > times[index + 1] * 1000) {
                // At the last line the index is clamped and the shared active flag is cleared; the
                // break also stops times[index + 1] from reading past the end.
                index++;
                if (index >= lineBreaks.length - 1) {
                    index = lineBreaks.length - 1;
                    active = false;
                    break;
                }
            }
            
            // 向前查找当前时间对应的歌词行
            do {
                // This backward scan handles seeking back and negative offsets. Example: times {0,
                // 5, 12} and position 6000 from index 0 moves forward to 1, then returns 1 because
                // 6000 >= 5000.
                if (position >= times[index] * 1000) {
                    return index;
                }
                index--;
            } while (index >= 0);
            
            // A position before the first timestamp gives 0, and any exception also gives 0.
            return 0;
        } catch (Exception ignored) {
            // 异常处理，返回默认索引
            return 0;
        }
    }

    /**
     * 调整左内边距
     * 歌词视图不需要内边距
     */
    protected int measureWidth(int maxWidth) { 
        // The view takes all the width and height it is offered.
        return maxWidth; 
    }
    
    /**
     * 调整顶部内边距
     * 歌词视图不需要内边距
     */
    protected int measureHeight(int maxHeight) { 
        return maxHeight; 
    }
    
    /**
     * 是否允许滚动
     * 歌词视图自己管理滚动，不需要外部滚动
     */
    protected boolean onFocus(boolean focused) { 
        return false; 
    }

    /**
     * 处理按键事件
     * 用于调整歌词时间偏移
     * 
     * @param keyCode 按键码
     * @return 是否已处理按键
     */
    public boolean onKey(int keyCode) {
        // 只有主视图且有歌词行数据时才处理
        if (lineBreaks != null && equals(primaryView)) {
            // Only the primary view with a layout reacts. Key 12 lowers the shared offset by 500
            // ms and key 18 raises it; other keys are left to the caller.
            if (keyCode == 12) {
                // 减少时间偏移（歌词延后）
                timeOffset -= 500;
                // The text is rebuilt right away, so the next paint shows the new offset.
                updateOffsetText();
                return true;
            } else if (keyCode == 18) {
                // 增加时间偏移（歌词提前）
                timeOffset += 500;
                updateOffsetText();
                return true;
            }
        }
        return false;
    }

    /**
     * 更新时间偏移显示文本
     */
    private void updateOffsetText() {
        // 计算时间偏移的绝对值
        int absOffset = Math.abs(timeOffset);
        
        // 构建时间偏移文本
        StringBuffer buffer = (new StringBuffer("歌词")).
            append(timeOffset >= 0 ? "提前 " : "延后 ").
            append(absOffset / 1000);
        
        // 处理毫秒部分
        int ms = absOffset % 1000;
        // The ms != 0 guard is required because 0 % 10 == 0 would loop forever. Trailing zeros are
        // stripped, so 1500 gives "1.5" and 250 gives "0.25".
        if (ms != 0) {
            // 去除末尾的0，使显示更简洁
            while (ms % 10 == 0) {
                ms /= 10;
            }
        }
        
        // A whole-second offset still gets ".0"; 2000 gives "2.0".
        buffer.append(".").append(ms);
        buffer.append("  秒");
        offsetText = buffer.toString();
    }

    /**
     * 调整歌词同步
     * 公开方法，用于调整歌词显示时间
     * 
     * @param increase 为true时按键码12处理，否则按键码18处理
     */
    public void adjustTiming(boolean increase) {
        // true goes to key 12 and lowers timeOffset, false goes to key 18 and raises it, and both
        // keep the primary-view guard.
        if (increase) {
            onKey(12);  // 使用相同的逻辑
        } else {
            onKey(18);
        }
    }

    /**
     * 重置时间偏移
     */
    public void resetOffset() {
        if (lineBreaks != null) {
            // offsetText is left as it is; paintBody shows it only while timeOffset is nonzero.
            timeOffset = 0;
        }
    }

    /**
     * 获取当前加载动画帧文本
     * 
     * @return 加载动画文本，如果没有动画则返回null
     */
    private String currentLoadingFrame() {
        // Frame 0 shows nothing. After that the text changes every 3 ticks and cycles through the
        // four strings; animFrame 7 gives 7 / 3 = 2, the third string.
        if (animFrame > 0) {
            // 每3帧切换一次动画文本
            return loadingFrames[(animFrame / 3) % 4];
        }
        return null;
    }

    /**
     * 绘制歌词内容
     * 在指定位置绘制歌词文本
     * 
     * @param g Graphics绘图对象
     * @param offsetX X轴偏移量
     * @param offsetY Y轴偏移量
     */
    protected void paintBody(Graphics g, int offsetX, int offsetY) {
        try {
            // 根据视图类型获取要显示的文本
            String displayText = equals(secondaryView) ?
                currentLoadingFrame() :
                MusicPlayListScreen.getInstance().getLyricStatus();
            
            g.setFont(font);
            
            // Any status text, or the loading text on the secondary view, replaces the lyrics and
            // is drawn on the bottom line.
            if (displayText != null) {
                // 绘制加载动画或标题文本
                g.setColor(0xA0A0A0);
                // The secondary view centres on the width of the longest frame so the text does
                // not shift as dots are added.
                g.drawString(displayText,
                    offsetX + (getDrawWidth() - font.stringWidth(equals(secondaryView) ? loadingFrames[3] : displayText) >> 1),
                    offsetY + getDrawHeight() - lineHeight + 3,
                    Graphics.TOP | Graphics.LEFT);
                
            } else if (lineBreaks != null) {
                // 如果有时间偏移，显示偏移信息
                if (timeOffset != 0 && equals(primaryView)) {
                    // In the primary view, the offset banner takes the bottom line while lyrics
                    // are still drawn above it.
                    displayText = offsetText;
                    g.setColor(0xA0A0A0);
                    g.drawString(displayText,
                        offsetX + (getDrawWidth() - font.stringWidth(displayText) >> 1),
                        offsetY + getDrawHeight() - lineHeight + 3,
                        Graphics.TOP | Graphics.LEFT);
                }
                
                // 设置裁剪区域，确保歌词不会超出边界
                int clipState = pushClip(g);
                // The clip leaves out the banner line whenever displayText is set, so lyrics
                // cannot overlap it; popClip restores the saved state at the end.
                g.setClip(offsetX, offsetY, getDrawWidth(), getDrawHeight() - (displayText != null ? lineHeight : 0));
                
                // 设置当前歌词的颜色（最亮）
                g.setColor(0xF39800);
                
                // 计算当前歌词的绘制起始位置
                int startY = (equals(primaryView) ?
                    getDrawHeight() - (lineBreaks[currentIndex] == null ? 1 : lineBreaks[currentIndex].length) * lineHeight >> 1 : 0)
                    + scrollOffset;
                
                // 计算当前歌词的绘制结束位置
                int endY = startY + (lineBreaks[currentIndex] == null ? 1 : lineBreaks[currentIndex].length) * lineHeight;
                
                // 绘制当前歌词行
                paintLine(g, currentIndex, offsetX, offsetY + startY);
                
                // 设置非当前歌词的颜色
                g.setColor(equals(primaryView) ? 0x373737 : 0x8BC1E3);
                
                // 绘制上方歌词行
                int idx = currentIndex - 1;
                // Lines above are stacked upward until the top edge is passed. startY moves up by
                // each line's height before that line is drawn, and the clip hides the part that
                // is cut off.
                while (idx >= 0 && startY > 0) {
                    startY -= (lineBreaks[idx] == null ? 1 : lineBreaks[idx].length) * lineHeight;
                    paintLine(g, idx, offsetX, offsetY + startY);
                    idx--;
                }
                
                // 绘制下方歌词行
                idx = currentIndex + 1;
                // Lines below are drawn from endY until it reaches the draw height.
                while (idx < lines.length && endY < getDrawHeight()) {
                    paintLine(g, idx, offsetX, offsetY + endY);
                    endY += (lineBreaks[idx] == null ? 1 : lineBreaks[idx].length) * lineHeight;
                    idx++;
                }
                
                // 恢复裁剪区域
                popClip(g, clipState);
            }
        } catch (Exception ignored) {
            // 异常处理
        }
    }

    /**
     * 绘制单行歌词
     * 处理多行显示的歌词（被分割的歌词）
     * 
     * @param g Graphics绘图对象
     * @param lineIndex 歌词行索引
     * @param offsetX X轴偏移量
     * @param offsetY 起始Y坐标
     */
    private void paintLine(Graphics g, int lineIndex, int offsetX, int offsetY) {
        try {
            // Segment k runs from entry k-1 to entry k, and the last segment runs to the end of
            // the text. A null entry gives one segment: the whole line. With {5, 10, 15, 20}, the
            // segments are 0–5, 5–10, 10–15 and 15–20, each centred and one lineHeight lower than
            // the last.
            int y = offsetY;
            
            // 遍历歌词的每个分隔段
            for (int seg = 0; seg < (lineBreaks[lineIndex] == null ? 1 : lineBreaks[lineIndex].length); seg++) {
                // 获取当前段的文本
                String segmentText = lines[lineIndex].substring(
                    seg == 0 ? 0 : lineBreaks[lineIndex][seg - 1],
                    seg == (lineBreaks[lineIndex] == null ? 1 : lineBreaks[lineIndex].length) - 1 ?
                        lines[lineIndex].length() : lineBreaks[lineIndex][seg]
                );
                
                // 在Y坐标绘制文本，按计算出的X坐标水平居中
                g.drawString(segmentText,
                    offsetX + (getDrawWidth() - font.stringWidth(segmentText) >> 1),
                    y,
                    Graphics.TOP | Graphics.LEFT);
                
                // 移动到下一行（下一段）
                y += lineHeight;
            }
        } catch (Exception ignored) {
            // 异常处理
        }
    }

    /**
     * 是否有歌词行数据
     * 
     * @return 是否有歌词
     */
    public boolean hasLines() {
        // The result is also true while layout is deferred, so a view with zero height still
        // counts as having lyrics pending.
        return lineBreaks != null || needsRelayout;
    }
}
