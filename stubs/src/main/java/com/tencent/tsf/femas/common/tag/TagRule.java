package com.tencent.tsf.femas.common.tag;

/*
 * Stand-in for the femas framework's TagRule (femas-common): the conditions of a rule.
 */

import java.util.ArrayList;
import java.util.List;

public class TagRule {

    private List<Tag> tags = new ArrayList<>();

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
