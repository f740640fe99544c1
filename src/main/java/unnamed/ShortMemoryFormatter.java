/*
 * A static helper that cannot be instantiated. format reads only the memory's getters and the
 * file's path, and builds a new string on each call.
 */
package unnamed;

import com.cyrato.gameskill.data.local.memory.shortfile.ShortMatchMemoryFileVO;
import com.google.gson.GsonBuilder;

import java.io.File;

/** Text of one match's short-term memory for the debug dialog: a header, then the stored JSON. */
public final class ShortMemoryFormatter {

    private ShortMemoryFormatter() {
    }

    public static String format(ShortMatchMemoryFileVO memory, File file) {
        StringBuilder builder = new StringBuilder();
        // memory must not be null. Season, match id and status are appended even when null, and
        // then print as "null".
        builder.append("赛季: ").append(memory.getSeason())
                .append("\n对局: ").append(memory.getMatchId())
                .append("\n状态: ").append(memory.getStatus());
        if (memory.getFinalRank() != null) {
            builder.append("\n最终名次: ").append(memory.getFinalRank());
        }
        // A null snapshot or dialogue list counts as 0 instead of failing.
        builder.append("\n快照数: ").append(memory.getSnapshots() == null ? 0 : memory.getSnapshots().size())
                .append("\n最近对话数: ").append(memory.getRecentDialog() == null ? 0 : memory.getRecentDialog().size());
        if (file != null) {
            builder.append("\n文件: ").append(file.getAbsolutePath());
        }
        // A new Gson is built on every call. Gson's default settings leave null fields out of the
        // JSON.
        builder.append("\n\n").append(new GsonBuilder().setPrettyPrinting().create().toJson(memory));
        return builder.toString();
    }
}
