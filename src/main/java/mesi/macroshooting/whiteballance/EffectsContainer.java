package mesi.macroshooting.whiteballance;

import java.util.List;

/** The modes to list and the index of the current one (-1 when it is not among them). */
public class EffectsContainer {

    private final List<EffectItem> items;
    /**
     * -1 marks no row. Any index outside the list leaves every row unselected.
     */
    private final int selectedIndex;

    public EffectsContainer(List<EffectItem> items, int selectedIndex) {

        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public List<EffectItem> getItems() {

        return items;
    }

    public int getSelectedIndex() {

        return selectedIndex;
    }
}
