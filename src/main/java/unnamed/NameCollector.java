package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class NameCollector {

    public static Map collectNames(String lang, zt0 locJson) {
        LinkedHashMap result = new LinkedHashMap();
        if ("".equals(lang)) {
            String[][] indices = {new String[]{"", "2010", "4765"}, new String[]{"", "2037", "4766"}, new String[]{"", "2038", "4767"}, new String[]{"", "2004", "4773"}, new String[]{"", "2001", "4775"}, new String[]{"", "2046", "4785"}, new String[]{"", "2003", "4793"}, new String[]{"", "2006", "4800"}};
            for (String[] index : indices) {
                wt0 entry = locJson.G(index[1]);
                if (entry != null && entry.t()) {
                    zt0 obj = entry.n();
                    wt0 nameElement = obj.G("name");
                    if (nameElement != null && nameElement.u()) {
                        String name = nameElement.q().trim();
                        if (!name.isEmpty()) {
                            result.put(index[0], name);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static boolean isFlagged(String seed) {
        if (seed == null) {
            return false;
        }
        String text = seed.replaceAll("", "");
        return text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("") || text.contains("");
    }

    public static Map collectNamesFiltered(String lang, zt0 locJson) {
        LinkedHashMap result = new LinkedHashMap();
        if ("".equals(lang)) {
            String[][] indices = {new String[]{"", "2010", "鬼索的狂暴之刃"}, new String[]{"", "2046", ""}};
            for (String[] index : indices) {
                wt0 entry = locJson.G(index[1]);
                if (entry != null && entry.t()) {
                    zt0 obj = entry.n();
                    wt0 nameElement = obj.G("name");
                    if (nameElement != null && nameElement.u() && index[2].equals(nameElement.q().trim())) {
                        result.put(index[0], index[2]);
                    }
                }
            }
        }
        return result;
    }
}
