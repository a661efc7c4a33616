/** Fixed-point numbers with 8 fraction bits, as the game's positions. */
public class Numbers {

    public static int parseFixed(String text) {
        return (int) (Double.parseDouble(text) * 256);
    }
}
