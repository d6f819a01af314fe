// Stand-in: the mailbox plugin, an in-memory mailbox that records what is sent (written for this project from the plugin's calls; not the real API).
package standin.plugins.mailboxgui;

import com.telvetor.mailboxgui.api.MailboxGUIApi;
import com.telvetor.mailboxgui.api.message.MailMessageRules;
import com.telvetor.mailboxgui.api.request.MailRequest;
import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult;
import com.telvetor.mailboxgui.api.result.MailboxRecipientResult.Status;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

/** Money mail deposits nothing: the mail is only recorded, as is each package. */
public class MailboxStandIn extends StandInPlugin implements MailboxGUIApi {
    /** One recorded mail; a delayed one is queued until dueAtMillis. */
    public record Mail(String id, boolean queued, UUID recipientId, Double amount, List<ItemStack> items, String from, String message,
                       String source, long dueAtMillis) {}

    private final List<Mail> mails = new ArrayList<>();
    private int nextMail = 1;
    private int nextQueue = 1;

    public MailboxStandIn(StandInServer server) { super(server, "MailboxGUI", "1.0.0"); }

    @Override public synchronized MailboxSendResult sendMoney(MoneyMailRequest r) {
        return record(r.getAmount() > 0 && Double.isFinite(r.getAmount()), r, r.getAmount(), List.of());
    }

    @Override public synchronized MailboxSendResult sendPackage(PackageMailRequest r) {
        return record(!r.getItems().isEmpty(), r, null, r.getItems());
    }

    private MailboxSendResult record(boolean valid, MailRequest r, Double amount, List<ItemStack> items) {
        UUID to = r.getRecipientId();
        String message = r.getMessage();
        int delay = r.getDeliveryDelaySeconds();
        if (!valid || to == null || delay < 0 || !MailMessageRules.isValid(message))
            return new MailboxSendResult(List.of(new MailboxRecipientResult(Status.INVALID_REQUEST, null, null)));
        boolean queued = delay > 0;
        String id = queued ? "Q" + nextQueue++ : "M" + nextMail++;
        mails.add(new Mail(id, queued, to, amount, items, r.getFromDisplayName(), message, r.getSourcePluginName(), System.currentTimeMillis() + delay * 1000L));
        return new MailboxSendResult(List.of(new MailboxRecipientResult(queued ? Status.QUEUED : Status.DELIVERED,
                queued ? null : id, queued ? id : null)));
    }

    public synchronized List<Mail> getMail(UUID recipient) {
        return mails.stream().filter(m -> m.recipientId().equals(recipient)).toList();
    }
}
