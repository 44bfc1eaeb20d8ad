package mesi.macroshooting.whiteballance;

/** A white-balance mode: the camera's name for it and the name shown in the list. */
public class EffectItem {

    /**
     * The camera's name for the mode. displayName is used only for the list.
     */
    private final String name;
    private final String displayName;

    public EffectItem(String name, String displayName) {

        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {

        return name;
    }

    public String getDisplayName() {

        return displayName;
    }
}
