package com.mivorio.dev728034.app1046187;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only PREFER_ARGB_8888 is assigned here; the builder is otherwise left as passed in.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
