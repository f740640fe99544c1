/*
 * Mutable holder for one conversation: a prompt starting as an empty string, two settings fields,
 * and final, initially empty lists per message kind, tool call and attachment.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ConversationState {
    public MutableInt modelConfig;
    public String prompt = "";
    public SessionInfo sessionInfo;
    public final List systemMessages = new ArrayList();
    public final List userMessages = new ArrayList();
    public final List assistantMessages = new ArrayList();
    public final List toolCalls = new ArrayList();
    public final List attachments = new ArrayList();
}
