/*
 * Declares an empty public class with only the default constructor.
 */
package com.priviro.iptv.tv

class ComposableSingletonsMainActivityKtExternalSyntheticBackport0
