/**
 * A fixed point on the screen: where an animation plays or where a receptor sits.
 */
public class Anchor {
    private int x;
    private int y;

    public Anchor(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
