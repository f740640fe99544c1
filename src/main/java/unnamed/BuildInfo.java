package unnamed;

/**
 * One TFT season mode's models and data (ModelPathResolver.resolve): season mode ("s16"/"s17"/"s18"),
 * language variant ("zh"/"en"), stage-2 model, lineup/dictionary asset paths and the stage-2 class labels.
 */
public final class BuildInfo {
    /** Season mode key, e.g. "s18". */
    public final String mode;
    /** Display name for pickers, e.g. "S18". */
    public final String name;
    /** "zh" or "en" assets. */
    public final String variant;
    public final String version;
    public final String seasonName;
    public final boolean available;
    public final boolean realtimeSupported;
    /** True when the requested mode was unknown and the default mode stands in for it. */
    public final boolean usesFallbackModel;
    /** Lineup JSON directory, also holding the hero/hex/equipment dictionaries. */
    public final String lineupsDir;
    public final String heroesFile;
    public final String hexesFile;
    /** Augment list: tab-separated lines, column 2 the template file under augments/, column 3 the name. */
    public final String augmentFile;
    public final String importVersion;
    public final String tableSuffix;
    /** Stage-2 classifier model and its asset prefix/input size. */
    public final String modelFile;
    public final String assetPrefix;
    public final int inputSize;
    /** Stage-2 class labels file (one hero name per line) and its lines. */
    public final String heroClasses;
    public final String[] labels;

    public BuildInfo(String mode, String name, String variant, String version, String seasonName, boolean available,
                     boolean realtimeSupported, boolean usesFallbackModel, String lineupsDir, String heroesFile,
                     String hexesFile, String augmentFile, String importVersion, String tableSuffix, String modelFile,
                     String assetPrefix, int inputSize, String heroClasses, String[] labels) {
        this.mode = mode;
        this.name = name;
        this.variant = variant;
        this.version = version;
        this.seasonName = seasonName;
        this.available = available;
        this.realtimeSupported = realtimeSupported;
        this.usesFallbackModel = usesFallbackModel;
        this.lineupsDir = lineupsDir;
        this.heroesFile = heroesFile;
        this.hexesFile = hexesFile;
        this.augmentFile = augmentFile;
        this.importVersion = importVersion;
        this.tableSuffix = tableSuffix;
        this.modelFile = modelFile;
        this.assetPrefix = assetPrefix;
        this.inputSize = inputSize;
        this.heroClasses = heroClasses;
        this.labels = labels == null ? new String[0] : labels;
    }

    /** Stage-2 label of a class id, "class" + id when the labels do not cover it. */
    public String labelFor(int classId) {
        return classId >= 0 && classId < labels.length ? labels[classId] : "class" + classId;
    }
}
