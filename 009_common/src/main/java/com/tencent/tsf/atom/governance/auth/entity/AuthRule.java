package com.tencent.tsf.atom.governance.auth.entity;

import com.tencent.tsf.femas.common.tag.TagRule;

/**
 * An authorization rule: with type WHITE_LIST only calls whose tags meet the tag rule are let in,
 * with BLACK_LIST those are kept out.
 */
public class AuthRule {

    private String type;

    private TagRule tagRule;

    public String getType() {
        return type;
    }

    public TagRule getTagRule() {
        return tagRule;
    }
}
