// Stand-in: the mailbox plugin's API interface (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api;

import com.telvetor.mailboxgui.api.request.MoneyMailRequest;
import com.telvetor.mailboxgui.api.request.PackageMailRequest;
import com.telvetor.mailboxgui.api.result.MailboxSendResult;

public interface MailboxGUIApi {
    MailboxSendResult sendMoney(MoneyMailRequest request);

    MailboxSendResult sendPackage(PackageMailRequest request);
}
