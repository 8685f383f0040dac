/*
 * Gives callers a registration entry point whose method leaves the given registry unchanged.
 */
package app.extensions;

import com.google.protobuf.ExtensionRegistryLite;

/**
 * Has no extensions to register.
 */
public final class ExtensionRegistrar {

  private ExtensionRegistrar() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
