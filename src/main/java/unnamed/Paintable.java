package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可绘制的
 */
public interface Paintable {

  /**
   * 绘制
   * 
   * @param g 画笔
   * @param x 绘制矩形的左上角x坐标
   * @param y 绘制矩形的左上角y坐标
   * @param width 绘制矩形的宽度
   * @param height 绘制矩形的高度
   */
  void paint(Graphics g, int x, int y, int width, int height);
}
