/*
 * Produces ModelConfig records that describe each detection model: a type, display name, model
 * file, directory name, input width and height, and class names read from text assets. Each fixed
 * factory calls its own loader, which fills a volatile static array once under a lock on
 * DeltaConfig.class and then reuses it, while configFromSpec goes straight to loadClassNames.
 * Every loader ends in loadClassNames, which caches arrays per trimmed asset path in
 * classNameCache, and readClassNamesFile, which does the actual reading. Where both locks are
 * taken, the class lock comes first and then the cache lock.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DeltaConfig {
    private static final String TAG = "DeltaConfig";
    
    // Birth 类别名在 assets/model/birth/birth_classes.txt 中定义
    public static volatile String[] birthClassNames = null;
    // Goods 类别名在 assets/model/goods/goods_classes.txt 中定义
    public static volatile String[] goodsClassNames = null;
    // ZeroDam 类别名在 assets/model/scene/zerodam_classes.txt 中定义
    public static volatile String[] zerodamClassNames = null;
    /**
     * Filled once by loadSpaceCityClassNames from model/scene/space_city_classes.txt; volatile so
     * a thread that sees it non-null outside the lock also sees the finished array.
     */
    public static volatile String[] spaceCityClassNames = null;
    /**
     * Filled once by loadLongValleyClassNames from model/scene/long_valley_classes.txt.
     */
    public static volatile String[] longValleyClassNames = null;
    // BKS 类别名在 assets/model/scene/bks_classes.txt 中定义
    public static volatile String[] bksClassNames = null;
    /**
     * Filled once by loadNuclearClassNames from model/scene/nuclear_classes.txt.
     */
    public static volatile String[] nuclearClassNames = null;
    
    /**
     * BKS 配置
     * 384x216 分辨率
     */
    public static ModelConfig bksConfig(Context context) {
        // Each call builds a fresh ModelConfig, but its classNames is the same array the loader
        // cached, so changing that array changes it for every config and every later call.
        return new ModelConfig(
            "scene",  // 属于 scene 类型
            "",                 // 无附属显示名
            "",  // 模型文件名
            "delta_bks",
            384,  // 输入宽度
            216,  // 输入高度
            loadBksClassNames(context)  // 加载 BKS 专属类别名
        );
    }
    
    /**
     * ZeroDam 配置
     * 16:9 比例, 384x216 分辨率
     */
    public static ModelConfig zerodamConfig(Context context) {
        return new ModelConfig(
            "scene",                    // 属于 scene 类型
            "大坝场景检测",    // 附属模型显示名
            "zerodam.bin",             // 模型文件名
            "delta_zerodam",
            384,  // 输入宽度
            216,  // 输入高度
            loadZerodamClassNames(context)  // 加载 ZeroDam 专属类别名
        );
    }

    /**
     * Square 640x640 input, unlike the 384x216 (16:9) scene models; class names come from
     * model/birth/birth_classes.txt through loadBirthClassNames.
     */
    public static ModelConfig birthConfig(Context context) {
        return new ModelConfig(
            "birth",  
            "",                 
            "delta_birth.serialized.bin",  
            "delta_birth",
            640,  // 输入宽度
            640,  // 输入高度
            loadBirthClassNames(context)  
        );
    }

    public static ModelConfig longValleyConfig(Context context) {
        return new ModelConfig(
            "scene",                    // 属于 scene 类型
            "长谷场景检测",    // 附属模型显示名
            "long_valley.bin",             // 模型文件名
            "delta_long_valley",
            384,  // 输入宽度
            216,  // 输入高度
            loadLongValleyClassNames(context)  // 加载长谷专属类别名
        );
    }

    public static ModelConfig spaceCityConfig(Context context) {
        return new ModelConfig(
            "scene",                    // 属于 scene 类型
            "",    // 附属模型显示名
            "space_city.bin",             // 模型文件名
            "delta_space_city",
            384,  // 输入宽度
            216,  // 输入高度
            loadSpaceCityClassNames(context)  // 加载 Space City 专属类别名
        );
    }

    public static ModelConfig nuclearConfig(Context context) {
        return new ModelConfig(
            "scene",                    // 属于 scene 类型
            "",    // 附属模型显示名
            "nuclear.bin",             // 模型文件名
            "delta_nuclear",
            384,  // 输入宽度
            216,  // 输入高度
            loadNuclearClassNames(context)  // 加载 Nuclear 专属类别名
        );
    }
    
    /**
     * Goods 配置
     */
    public static ModelConfig goodsConfig(Context context) {
        return new ModelConfig(
            "goods",                     // 类别
            "",                   // 附属显示名为空
            "delta_goods.serialized.bin", // 模型文件名
            "delta_goods",
            640,                 // 输入宽度
            640,                 // 输入高度
            loadGoodsClassNames(context)
        );
    }
    
    /**
     * Generic model config from LanguageProfile modelSpec.
     */
    public static ModelConfig configFromSpec(Context context, LanguageProfile.ModelSpec spec) {
        // A null spec yields null rather than a config. An empty type becomes "model", while an
        // empty displayName falls back to the raw spec.type, so with both fields empty the result
        // has type "model" and an empty display name. Class names go straight through the path
        // cache, bypassing the per-model static fields.
        if (spec == null) return null;
        return new ModelConfig(
            spec.type.isEmpty() ? "model" : spec.type,
            spec.displayName.isEmpty() ? spec.type : spec.displayName,
            spec.fileName,
            spec.dirName,
            spec.width,
            spec.height,
            loadClassNames(context, spec.classNamesPath)
        );
    }

    /**
     * 模型配置类
     */
    public static final class ModelConfig {
        public final String type;           // 类别
        public final String displayName;    // 附属模型显示名
        public final String fileName;     // 模型文件名
        public final String dirName;
        public final int width;
        public final int height;
        /**
         * Holds the loader's cached array by reference, not a copy.
         */
        public final String[] classNames;

        /**
         * @param type         类别
         * @param displayName  附属模型显示名
         * @param fileName     模型文件名
         * @param dirName      模型名
         * @param width        输入宽度
         * @param height       输入高度
         * @param classNames   类别名称数组
         */
        public ModelConfig(String type, String displayName, String fileName, String dirName, 
                          int width, int height, String[] classNames) {
            this.type = type;
            this.displayName = displayName;
            this.fileName = fileName;
            this.dirName = dirName;
            this.width = width;
            this.height = height;
            this.classNames = classNames;
        }
    }

    /**
     * Double-checked lazy load: the unlocked null test skips the lock once loaded, and the second
     * test inside the lock stops two racing threads from both loading. Because loadClassNames
     * never returns null, a missing or unreadable asset leaves an empty array here and the load is
     * not retried.
     */
    public static String[] loadBksClassNames(Context context) {
        if (bksClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (bksClassNames == null) {
                    // 从 assets/model/scene/bks_classes.txt 加载
                    bksClassNames = loadClassNames(context, "model/scene/bks_classes.txt");
                    AppLogger.info(TAG, "Loaded BKS class names: " + Arrays.toString(bksClassNames));
                }
            }
        }
        return bksClassNames;
    }

    /**
     * Maps a trimmed asset path to its class-name array; loadClassNames reads and writes it only
     * while synchronized on the map. Empty arrays from failed reads are stored too.
     */
    public static final Map<String, String[]> classNameCache = new HashMap<>();

    /**
     * Trims the path first, so "a.txt" and " a.txt " share one cache entry. A null or blank path
     * returns a new empty array without caching or touching assets. Otherwise the whole
     * check-read-store runs under the map's lock, so loadClassNames reads each path at most once,
     * and the cached array itself is returned to every caller.
     */
    public static String[] loadClassNames(Context context, String assetPath) {
        String trimmedPath = assetPath == null ? "" : assetPath.trim();
        if (trimmedPath.isEmpty()) return new String[0];
        synchronized (classNameCache) {
            String[] cached = classNameCache.get(trimmedPath);
            if (cached != null) return cached;
            String[] loaded = readClassNamesFile(context, trimmedPath);
            classNameCache.put(trimmedPath, loaded);
            return loaded;
        }
    }

    /**
     * Reads the asset as UTF-8, one class name per line, trimming each and dropping blank ones;
     * order and duplicates are kept. For example, lines " car ", "", "person" give {"car",
     * "person"}. Any exception, such as a missing asset, is logged and the lines read before it
     * are returned, so the result is never null but may be empty or partial.
     */
    public static String[] readClassNamesFile(Context context, String assetPath) {
        List<String> classes = new ArrayList<>();
        // Try-with-resources closes the reader and stream even when reading fails.
        try (InputStream is = context.getAssets().open(assetPath);
             BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    classes.add(line);
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Failed to load class names from " + assetPath + ": " + e.getMessage());
        }
        return classes.toArray(new String[0]);
    }

    /**
     * Same double-checked pattern as loadBksClassNames, for model/goods/goods_classes.txt; the
     * long valley, space city, nuclear, birth and zerodam loaders below follow it too, each with
     * its own static field.
     */
    public static String[] loadGoodsClassNames(Context context) {
        if (goodsClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (goodsClassNames == null) {
                    goodsClassNames = loadClassNames(context, "model/goods/goods_classes.txt");
                    AppLogger.info(TAG, "Loaded goods class names: " + Arrays.toString(goodsClassNames));
                }
            }
        }
        return goodsClassNames;
    }

    public static String[] loadLongValleyClassNames(Context context) {
        if (longValleyClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (longValleyClassNames == null) {
                    longValleyClassNames = loadClassNames(context, "model/scene/long_valley_classes.txt");
                    AppLogger.info(TAG, "Loaded long valley class names: " + Arrays.toString(longValleyClassNames));
                }
            }
        }
        return longValleyClassNames;
    }

    public static String[] loadSpaceCityClassNames(Context context) {
        if (spaceCityClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (spaceCityClassNames == null) {
                    spaceCityClassNames = loadClassNames(context, "model/scene/space_city_classes.txt");
                    AppLogger.info(TAG, "Loaded space city class names: " + Arrays.toString(spaceCityClassNames));
                }
            }
        }
        return spaceCityClassNames;
    }

    public static String[] loadNuclearClassNames(Context context) {
        if (nuclearClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (nuclearClassNames == null) {
                    nuclearClassNames = loadClassNames(context, "model/scene/nuclear_classes.txt");
                    AppLogger.info(TAG, "Loaded nuclear class names: " + Arrays.toString(nuclearClassNames));
                }
            }
        }
        return nuclearClassNames;
    }

    public static String[] loadBirthClassNames(Context context) {
        if (birthClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (birthClassNames == null) {
                    birthClassNames = loadClassNames(context, "model/birth/birth_classes.txt");
                    AppLogger.info(TAG, "Loaded zerodam birth birth class names: " + Arrays.toString(birthClassNames));
                }
            }
        }
        return birthClassNames;
    }

    public static String[] loadZerodamClassNames(Context context) {
        if (zerodamClassNames == null) {
            synchronized (DeltaConfig.class) {
                if (zerodamClassNames == null) {
                    zerodamClassNames = loadClassNames(context, "model/scene/zerodam_classes.txt");
                    AppLogger.info(TAG, "Loaded zerodam class names: " + Arrays.toString(zerodamClassNames));
                }
            }
        }
        return zerodamClassNames;
    }
}
