package yo.nativeland.shared.town.dog;

/**
 * Mutable holder for one variant number; no range is checked.
 */
public final class DogVariant {
    public int variant;

    public DogVariant(int variant) {
        this.variant = variant;
    }
}
