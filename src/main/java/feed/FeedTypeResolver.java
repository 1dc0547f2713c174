package feed;

/**
 * The conditions parser branch of a resort's feed vendor code (MainApplication.resortCode).
 */
public final class FeedTypeResolver {

    // Codes with a vendor format of their own keep it; the others read every element as a field (1).
    public static int resolve(int code) {
        switch (code) {
            case 1: case 4: case 5: case 7: case 8: case 9: case 10: case 11: case 13:
            case 14: case 15: case 19: case 20: case 23: case 24: case 26:
                return code;
            default:
                return 1;
        }
    }
}
