package sellarex;

/**
 * Holds only the static entry point and keeps no state.
 */
public class SellaRex {

    public static void main(String[] args) {
    }
}
