/*
 * Abstract factory whose single method builds a StreetCreature from a StreetCreatureContext,
 * leaving the choice of creature to subclasses.
 */
package yo.nativeland.shared.town.man;

import yo.nativeland.shared.town.creature.StreetCreature;
import yo.nativeland.shared.town.creature.StreetCreatureContext;

public abstract class ManCreatureSource {
    public abstract StreetCreature createCreature(StreetCreatureContext context);
}
