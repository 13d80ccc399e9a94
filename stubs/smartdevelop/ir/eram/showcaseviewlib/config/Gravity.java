// Stand-in for the hint overlay library (com.github.mreram:showcaseview), which no registry here serves.
package smartdevelop.ir.eram.showcaseviewlib.config;

/** Where the message box stands across the screen: centred. */
public enum Gravity {
    center
}
