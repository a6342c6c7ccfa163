package com.star.union.network.plugin.interfaces;

/**
 * Stand-in for the account-login SDK's verify callback (see StarUnionSDK).
 */
public interface OnVerifyAccountListener extends OnLoginListener {
}
