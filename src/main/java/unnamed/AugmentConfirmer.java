package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Owned augments: a name matched on two refreshes in a row is confirmed and stays confirmed (an
 * owned augment is not lost within a match) until reset.
 */
public final class AugmentConfirmer {
    public final Set<String> confirmed = new LinkedHashSet<>();
    public Set<String> lastSeen = new HashSet<>();

    public synchronized List<String> confirm(List<String> currentRunes, long nowMs) {
        Set<String> seen = new HashSet<>();
        if (currentRunes != null) {
            for (String name : currentRunes) {
                if (name == null || name.trim().isEmpty()) continue;
                seen.add(name);
                if (lastSeen.contains(name)) {
                    confirmed.add(name);
                }
            }
        }
        lastSeen = seen;
        return new ArrayList<>(confirmed);
    }

    public synchronized void reset() {
        confirmed.clear();
        lastSeen = new HashSet<>();
    }
}
