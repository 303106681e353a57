package com.google.c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ExtensionRegistry extends ExtensionRegistryLite
{
  private final Map<String, Object> extensionsByName;
  private final Map<Object, Object> extensionsByNumber;
  private static final ExtensionRegistry EMPTY_REGISTRY = new ExtensionRegistry(true);

  private ExtensionRegistry()
  {
    this.extensionsByName = new HashMap();
    this.extensionsByNumber = new HashMap();
  }

  private ExtensionRegistry(boolean empty)
  {
    // Passing the shared empty base instance makes the inherited map empty as well.
    super(ExtensionRegistryLite.getEmptyRegistry());
    this.extensionsByName = Collections.emptyMap();
    this.extensionsByNumber = Collections.emptyMap();
  }
}
