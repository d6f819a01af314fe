// Stand-in: the mailbox plugin's package mail request (written for this project from the plugin's calls; not the real API).
package com.telvetor.mailboxgui.api.request;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

public final class PackageMailRequest extends MailRequest {
    private final List<ItemStack> items;

    private PackageMailRequest(Builder b) {
        super(b);
        items = List.copyOf(b.items);
    }

    public static Builder builder() { return new Builder(); }

    public List<ItemStack> getItems() { return items; }

    public static final class Builder extends MailRequest.Builder<Builder> {
        private final List<ItemStack> items = new ArrayList<>();

        private Builder() {}

        public Builder addItem(ItemStack item) { items.add(item.clone()); return this; }

        public PackageMailRequest build() { return new PackageMailRequest(this); }
    }
}
