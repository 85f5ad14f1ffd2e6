// Stand-in for Zendesk SDK v1's com.zendesk.sdk.network.impl.ZendeskConfig: keeps the identity set.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private Identity identity;

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}
