// Stand-in for the hint overlay library (com.github.mreram:showcaseview), which no registry here serves.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** What dismisses the overlay: a touch anywhere on it. */
public enum DismissType {
    anywhere
}
