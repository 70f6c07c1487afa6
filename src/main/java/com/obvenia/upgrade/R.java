package com.obvenia.upgrade;

public final class R {
}
