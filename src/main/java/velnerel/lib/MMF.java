package velnerel.lib;

/**
 * A sound track handle.
 */
public class MMF {
}
