package com.tormerio.app.push.impl;

/**
 * Final and package-private, so only classes in this package can refer to it.
 */
final class PushConstants {
}
