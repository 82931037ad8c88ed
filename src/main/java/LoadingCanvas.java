/*
 * Full-screen loading display that paints a centered text line over black and a two-tone progress
 * bar a quarter of the height above the bottom edge. setProgress stores the value and forces a
 * paint before it returns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends Canvas {

    private int progress;

    public final void show(Display display) {
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("\u8bfb\u53d6\u4e2d...", g.getClipX() + (g.getClipWidth() / 2), g.getClipY() + (g.getClipHeight() / 2), Graphics.HCENTER | Graphics.BASELINE);
        int barTop = getHeight() - (getHeight() / 4);
        // Progress is measured in thousandths of the bar. With barWidth 100, setProgress(50) fills
        // 5 pixels and leaves 95 in the darker color.
        int filled = (Layout.barWidth * progress) / 1000;
        int barLeft = (getWidth() - Layout.barWidth) >> 1;
        g.setColor(0x8C7542);
        g.fillRect(barLeft, barTop, filled, Layout.barHeight);
        g.setColor(0x5A4825);
        g.fillRect(barLeft + filled, barTop, Layout.barWidth - filled, Layout.barHeight);
        g.setColor(0);
        // drawRect covers width + 1 pixels, so the outline sits one pixel outside the bar on every
        // side.
        g.drawRect(barLeft - 1, barTop - 1, Layout.barWidth + 1, Layout.barHeight + 1);
    }

    public final void setProgress(int value) {
        progress = value;
        repaint();
        Thread.yield();
        serviceRepaints();
    }

}
