/*
 * Spots questions about patch news by keyword and turns an OfficialNews.Result into a Chinese text
 * block for a prompt. When no articles came back, the block says the news could not be fetched and
 * tells the model not to answer from old data. Otherwise it lists the source and then each
 * article's title, date, link and body.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/** Detects official patch-news questions and formats OfficialNews results as a prompt block. */
public final class NewsFormatter {
    /**
     * The keywords are plain alternatives; with find, any one of them anywhere in the text is a
     * match.
     */
    public static final Pattern NEWS_QUERY = Pattern.compile("官网|公告|版本更新|更新了什么|更新内容|改动|补丁|热更新|平衡调整|削弱|加强|最新版本");

    private NewsFormatter() {
    }

    public static boolean matchesNewsQuery(String text) {
        return text != null && NEWS_QUERY.matcher(text).find();
    }

    public static String formatNews(OfficialNews.Result result) {
        StringBuilder builder = new StringBuilder("\n金铲铲官方公告资料：\n");
        // A null result and an empty item list both take this path. The result message is added in
        // parentheses only when it is present.
        if (result == null || result.items.isEmpty()) {
            builder.append("- 暂时无法获取官方公告")
                    .append(result == null || result.message == null ? "" : "（" + result.message + "）")
                    .append("；请明确说明未核实最新改动，不要凭旧资料回答。\n");
            return builder.toString();
        }
        // A new formatter per call means no SimpleDateFormat is shared across threads. publishTime
        // is read as epoch milliseconds and printed in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        builder.append("- 资料来源：").append(result.status)
                .append(result.status == OfficialNews.Source.STALE_CACHE ? "（缓存，可能不是最新）" : "").append('\n');
        for (OfficialNews.Article article : result.items) {
            builder.append("【").append(article.title).append("】 ")
                    .append(dateFormat.format(new Date(article.publishTime))).append(' ')
                    .append(article.url).append('\n');
            // A null body prints as an empty line; a truncated article gets an extra note after
            // its body.
            builder.append(article.content == null ? "" : article.content)
                    .append(article.truncated ? "\n（正文过长，已截断）" : "").append('\n');
        }
        return builder.toString();
    }
}
