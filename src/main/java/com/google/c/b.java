package com.google.c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class b
{
  private final Map<Object, Object> a;
  private static final b b_3 = new b(true);

  public static b a()
  {
    return b_3;
  }

  b()
  {
    this.a = new HashMap();
  }

  b(b other)
  {
    // The shared empty instance is matched by identity, so a copy of it gets an empty map instead
    // of a view over another map.
    if (other == b_3)
      this.a = Collections.emptyMap();
    else
      this.a = Collections.unmodifiableMap(other.a);
  }

  private b(boolean empty)
  {
    this.a = Collections.emptyMap();
  }
}
