package com.rsa.cryptoj.cmp;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** A node of a PolicyTree; once frozen it can no longer be changed. */
final class PolicyTreeNode implements PolicyNode {
    private final PolicyTreeNode parent;
    private final String validPolicy;
    private final Set<PolicyQualifierInfo> qualifiers;
    private final boolean critical;
    private Set<String> expected;
    private final List<PolicyTreeNode> children = new ArrayList<>();
    private final int depth;
    private boolean frozen;

    PolicyTreeNode(final PolicyTreeNode parent, final String validPolicy,
            final Set<? extends PolicyQualifierInfo> qualifiers, final boolean critical, final Set<String> expected) {
        this.parent = parent;
        this.validPolicy = validPolicy;
        this.qualifiers = Collections.unmodifiableSet(new HashSet<PolicyQualifierInfo>(qualifiers));
        this.critical = critical;
        this.expected = Collections.unmodifiableSet(new HashSet<>(expected));
        this.depth = parent == null ? 0 : parent.depth + 1;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public PolicyNode getParent() {
        return parent;
    }

    @Override
    public Iterator<? extends PolicyNode> getChildren() {
        return Collections.unmodifiableList(children).iterator();
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public String getValidPolicy() {
        return validPolicy;
    }

    @Override
    public Set<? extends PolicyQualifierInfo> getPolicyQualifiers() {
        return qualifiers;
    }

    @Override
    public Set<String> getExpectedPolicies() {
        return expected;
    }

    @Override
    public boolean isCritical() {
        return critical;
    }

    /** Replaces the expected policies, as a policy mapping does. */
    void setExpectedPolicies(final Set<String> policies) {
        checkNotFrozen();
        expected = Collections.unmodifiableSet(new HashSet<>(policies));
    }

    /** Unlinks this node from its parent. */
    void detach() {
        checkNotFrozen();
        parent.children.remove(this);
    }

    /** Makes this node and its descendants unchangeable. */
    void freeze() {
        frozen = true;
        for (final PolicyTreeNode child : children) {
            child.freeze();
        }
    }

    private void checkNotFrozen() {
        if (frozen) {
            throw new IllegalStateException("Policy node is frozen.");
        }
    }
}
