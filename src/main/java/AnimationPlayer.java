import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a painter at a place. setFrame chooses the animation
 * (getFrameIndex tells which), setStep and getStep are the step within it. The time
 * counts from the animation's start; a one-shot animation stops at its end, a looping
 * one starts its steps over and its time runs on.
 */
public class AnimationPlayer {

    private Painter painter;
    private int animation = -1;
    private int step;
    private int time;
    private int stepStart;
    private int x;
    private int y;
    private int flip;
    private int deltaX;
    private int deltaY;

    public void setPainter(Painter painter) {
        this.painter = painter;
    }

    /** Starts an animation from its first step. */
    public void setFrame(int animation) {
        this.animation = animation;
        step = 0;
        time = 0;
        stepStart = 0;
        deltaX = 0;
        deltaY = 0;
    }

    /** The animation being played. */
    public int getFrameIndex() {
        return animation;
    }

    /** Goes to a step of the animation (the last one at most), at that step's start. */
    public void setStep(int step) {
        int[] steps = painter.animations[animation];
        this.step = Math.min(step, steps.length / 4 - 1);
        stepStart = 0;
        for (int i = 0; i < this.step; i++) {
            stepStart += steps[2 + i * 4];
        }
        time = stepStart;
    }

    public int getStep() {
        return step;
    }

    /** Milliseconds since the animation started. */
    public int getElapsedOffset() {
        return time;
    }

    /**
     * Plays on for some milliseconds and sums the moves of the steps that were
     * completed; false once a one-shot animation has come to its end.
     */
    public boolean advance(int ms) {
        int[] steps = painter.animations[animation];
        int count = steps.length / 4;
        boolean loops = steps[0] == 1;
        int length = 0;
        for (int i = 0; i < count; i++) {
            length += steps[2 + i * 4];
        }
        deltaX = 0;
        deltaY = 0;
        time += ms;
        if (!loops && time >= length) {
            time = length;
        }
        int duration = steps[2 + step * 4];
        while (duration > 0 && time - stepStart >= duration) {
            deltaX += steps[3 + step * 4];
            deltaY += steps[4 + step * 4];
            stepStart += duration;
            if (step + 1 < count) {
                step++;
            } else if (loops) {
                step = 0;
            } else {
                break;
            }
            duration = steps[2 + step * 4];
        }
        return loops || time < length;
    }

    public int getDeltaX() {
        return deltaX;
    }

    public int getDeltaY() {
        return deltaY;
    }

    public MapObject currentFrame() {
        return painter.frames[painter.animations[animation][1 + step * 4]];
    }

    /** Fills the first box with the current frame's box of a kind. */
    public void collectBounds(Rect[] boxes, int kind) {
        currentFrame().getBox(boxes[0], kind);
    }

    public int getWidth() {
        int[] bounds = currentFrame().bounds();
        return bounds[2] - bounds[0];
    }

    public int getHeight() {
        int[] bounds = currentFrame().bounds();
        return bounds[3] - bounds[1];
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    public void paint(Graphics g) {
        currentFrame().draw(g, x, y, flip);
    }
}
