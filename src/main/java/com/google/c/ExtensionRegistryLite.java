package com.google.c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtensionRegistryLite
{
  private final Map<Object, Object> extensionsByNumber;
  private static final ExtensionRegistryLite EMPTY_REGISTRY_LITE = new ExtensionRegistryLite(true);

  public static ExtensionRegistryLite getEmptyRegistry()
  {
    return EMPTY_REGISTRY_LITE;
  }

  ExtensionRegistryLite()
  {
    this.extensionsByNumber = new HashMap();
  }

  ExtensionRegistryLite(ExtensionRegistryLite other)
  {
    // The shared empty instance is matched by identity, so a copy of it gets an empty map instead
    // of a view over another map.
    if (other == EMPTY_REGISTRY_LITE)
      this.extensionsByNumber = Collections.emptyMap();
    else
      this.extensionsByNumber = Collections.unmodifiableMap(other.extensionsByNumber);
  }

  private ExtensionRegistryLite(boolean empty)
  {
    this.extensionsByNumber = Collections.emptyMap();
  }
}
