// Stand-in for Vault (see README.md).
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
