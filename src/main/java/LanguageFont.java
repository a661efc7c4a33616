/**
 * The font of a language, loaded with its texts by ImageLoader.loadFont; GameView
 * holds it while the language is set. No member of it is called.
 */
public class LanguageFont {
}
