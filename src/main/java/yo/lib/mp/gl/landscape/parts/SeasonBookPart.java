/*
 * Season-book sprite part that shows its stub only while the context's season index is 4, and sets
 * this before the base season update runs.
 */
package yo.lib.mp.gl.landscape.parts;

public final class SeasonBookPart extends SpriteTreeSeasonBook {
    public SeasonBookPart() {
        super("seasonBook");
    }

    @Override
    protected void updateSeasonState() {
        this.setStubVisible(this.getLandscapeContext().getSeasonIndex() == 4);
        super.updateSeasonState();
    }
}
