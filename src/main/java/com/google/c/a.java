package com.google.c;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class a extends b
{
  private final Map<String, Object> a;
  private final Map<Object, Object> b_4;
  private static final a c = new a(true);

  private a()
  {
    this.a = new HashMap();
    this.b_4 = new HashMap();
  }

  private a(boolean empty)
  {
    // Passing the shared empty base instance makes the inherited map empty as well.
    super(b.a());
    this.a = Collections.emptyMap();
    this.b_4 = Collections.emptyMap();
  }
}
