// Stand-in for Zendesk SDK v1's com.zendesk.sdk.model.access.Identity: who talks to support.
package com.zendesk.sdk.model.access;

public interface Identity {
}
