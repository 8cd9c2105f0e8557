package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 文本布局类
 * 管理文本的字体、间距和颜色
 */
public class TextLayout {
    /** 字体对象 */
    public final Font font;
    
    /** 行高(字体高度加间距) */
    public final int height;
    
    /** 间距数组 */
    public final int[] padding;
    
    /** 文字颜色 */
    public int color = 0;
    
    /** 选中时的文字颜色 */
    public int activeColor = 0;

    /**
     * 构造函数:使用默认参数
     */
    public TextLayout() {
        // Uses the small font and the default padding from Fonts.getSlotRow(0).
        this(null, null);
    }
    
    /**
     * 构造函数:指定字体、间距和颜色
     * 
     * @param f 字体
     * @param p 间距数组
     * @param color 文字颜色
     * @param activeColor 选中时的文字颜色
     */
    public TextLayout(Font f, int[] p, int color, int activeColor) {
        // The colours are set after delegation, because the two-argument constructor fixes font,
        // padding and height.
        this(f, p);
        this.color = color;
        this.activeColor = activeColor;
    }
    
    /**
     * 构造函数:指定字体和间距
     * 
     * @param f 字体(为null则使用小号字体)
     * @param p 间距数组(为null则使用默认间距)
     */
    public TextLayout(Font f, int[] p) {
        // 如果字体为null,使用小号字体
        if (f == null) {
            font = AppController.smallFont;
        } else {
            font = f;
        }
        
        // 如果间距为null,使用默认间距
        if (p == null) {
            padding = Fonts.getSlotRow(0);
        } else {
            padding = p;
        }
        
        // 计算行高(字体高度 + padding[1] + padding[3])
        height = font.getHeight() + padding[1] + padding[3];
    }
}
