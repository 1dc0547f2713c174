// Stand-in for the Pushwoosh SDK's com.pushwoosh.tags.TagsBundle.
package com.pushwoosh.tags;

import java.util.HashMap;
import java.util.Map;

public class TagsBundle {
    private final Map<String, Object> tags;

    private TagsBundle(Map<String, Object> tags) {
        this.tags = tags;
    }

    public int getInt(String key, int defaultValue) {
        Object value = tags.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public TagsBundle merge(TagsBundle other) {
        Map<String, Object> merged = new HashMap<>(tags);
        merged.putAll(other.tags);
        return new TagsBundle(merged);
    }

    public static class Builder {
        private final Map<String, Object> tags = new HashMap<>();

        public Builder putInt(String key, int value) {
            tags.put(key, value);
            return this;
        }

        public TagsBundle build() {
            return new TagsBundle(new HashMap<>(tags));
        }
    }
}
