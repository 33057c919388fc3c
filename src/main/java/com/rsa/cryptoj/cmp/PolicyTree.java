package com.rsa.cryptoj.cmp;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds a policy tree plus two indexes over its nodes: the per-depth lists in levels and the set
 * of children of anyPolicy nodes. Every add and remove must update all three, because intersect
 * and pruneLevel read only the indexes.
 */
final class PolicyTree {
    /** Policy identifier constant for the anyPolicy identifier. */
    private static final String ANY_POLICY = AlgorithmId.ANY_POLICY.toString();
    /** Nodes whose parent has the anyPolicy valid policy. */
    private final Set<PolicyTreeNode> anyPolicyChildren;
    /** Levels in the policy tree */
    private final List<PolicyTreeNode>[] levels;
    /** Root of the tree */
    private PolicyTreeNode root;
    /** Depth of the tree */
    private final int depth;

    /**
     * Constructs a single-node PolicyTree whose root node contains the valid
     * policy anyPolicy.
     * 
     * @param depth the depth (longest path) in the tree.
     */
    PolicyTree(int depth) {
        Set<String> expected = new HashSet<String>();
        expected.add(ANY_POLICY);
        this.depth = depth;
        this.anyPolicyChildren = new HashSet<PolicyTreeNode>();
        this.root = new PolicyTreeNode(null, ANY_POLICY,
                                       new HashSet<PolicyQualifierInfo>(),
                                       false, expected);
        // There are depth + 1 lists, so levels 0 through depth are valid. A node deeper than depth
        // would make addNode throw ArrayIndexOutOfBoundsException.
        this.levels = new ArrayList[this.depth + 1];
        for (int i = 0; i <= this.depth; i++) {
            this.levels[i] = new ArrayList<PolicyTreeNode>();
        }
        this.levels[0].add(root);
    }

    /** Remove every node of the tree, starting at the root. */
    void prune() {
        // Pruning an empty tree does nothing. Otherwise the root is removed as well, so the tree
        // becomes empty.
        if (!isEmpty()) {
            removeSubtree(root);
        }
    }

    /**
     * Determine whether the tree is empty.
     * 
     * @return <code>true</code> if the tree is empty, <code>false</code>
     *         otherwise.
     */
    boolean isEmpty() {
        return (root == null);
    }

    /**
     * Return the root node of the tree, freezing it first if requested.
     * 
     * @param freeze boolean indicating whether tree should be frozen.
     * @return the policy tree.
     */
    PolicyNode getRoot(boolean freeze) {
        // An empty tree returns null and is never frozen.
        if (root != null && freeze) {
            root.freeze();
        }
        return root;
    }

    /**
     * Return the nodes at the specified level of this tree.
     * 
     * @param level the depth of the level to retrieve.
     * @return a <code>List</code> containing the nodes at the specified level
     *         of the tree.
     */
    List<PolicyTreeNode> getLevel(int level) {
        return levels[level];
    }

    /**
     * Add a child node to the given parent with a set of allowable
     * policies.
     * 
     * @param parent The parent of the new node.
     * @param childPolicy The new node's valid policy.
     * @param childQualifiers The new node's policy qualifiers.
     * @param childCritical The new node's criticality indicator.
     * @param childExpected The new node's expected policies.
     */
    void addNode(PolicyTreeNode parent, String childPolicy,
                 Set<? extends PolicyQualifierInfo> childQualifiers,
                 boolean childCritical, Set<String> childExpected) {
        PolicyTreeNode child = new PolicyTreeNode(parent, childPolicy,
                childQualifiers, childCritical, childExpected);
        // The node's depth indexes levels, so it must lie between 1 and depth.
        this.levels[child.getDepth()].add(child); // track the depth
        // Only children of an anyPolicy parent are recorded here. intersect and getValidPolicies
        // look only at these nodes.
        if (parent.getValidPolicy().equals(ANY_POLICY)) {
            this.anyPolicyChildren.add(child);
        }
    }

    /**
     * Add a child node to the given parent with a single allowable
     * policy.
     * 
     * @param parent The parent of the new node.
     * @param childPolicy The new node's valid policy.
     * @param childQualifiers The new node's policy qualifiers.
     * @param childCritical The new node's criticality indicator.
     * @param childExpected The new node's expected policy.
     */
    void addNode(PolicyTreeNode parent, String childPolicy,
                 Set<? extends PolicyQualifierInfo> childQualifiers,
                 boolean childCritical, String childExpected) {
        Set<String> expectedSet = new HashSet<String>();
        expectedSet.add(childExpected);
        addNode(parent, childPolicy, childQualifiers, childCritical,
                expectedSet);
    }

    /**
     * Restrict the tree to the given allowed policies.
     * 
     * @param expectedPolicies the allowed policies.
     */
    void intersect(Set<String> expectedPolicies) {
        // If the currently valid policy tree is empty, then return.
        if (isEmpty()) {
            return;
        }
        // A set holding anyPolicy imposes no restriction.
        Set<String> intersectedPolicies =
            new HashSet<String>(expectedPolicies);
        // A set holding anyPolicy becomes empty here and returns early: {anyPolicy} and
        // {anyPolicy, P} alike.
        if (expectedPolicies.contains(ANY_POLICY)) {
            intersectedPolicies.clear();
        }
        if (intersectedPolicies.isEmpty()) {
            return;
        }
        // Copy out the any policy children to avoid concurrent modification.
        Set<PolicyTreeNode> anyNodes = new HashSet<PolicyTreeNode>(
                this.anyPolicyChildren);
        // The copy is needed because removeSubtree deletes nodes from anyPolicyChildren while this
        // loop runs.
        for (PolicyTreeNode childNode : anyNodes) {

            // Drop the children of anyPolicy whose policy is not allowed.
            if (childNode.getValidPolicy().equals(ANY_POLICY)) {
                // anyPolicy-valued children are not pruned here. Those on the last level are
                // expanded by the loop below.
                continue;
            }
            if (!intersectedPolicies.contains(childNode.getValidPolicy())) {
                removeSubtree(childNode);
            }
        }
        // Each anyPolicy node on the last level is replaced by sibling nodes
        // for the allowed policies that are not yet valid.
        List<PolicyTreeNode> lastLevel = new ArrayList<PolicyTreeNode>(this.levels[depth]);
        for (PolicyTreeNode currentNode : lastLevel) {
            if (currentNode.getValidPolicy().equals(ANY_POLICY)) {
                if (intersectedPolicies.isEmpty()) {
                    continue;
                }
                // Create new nodes for the current policy values.
                Set<? extends PolicyQualifierInfo> qualifiers = 
                    currentNode.getPolicyQualifiers();
                // This is computed before any siblings are added, so the snapshot reflects the
                // tree before this anyPolicy node is expanded.
                Set<String> alreadyValid = getValidPolicies();

                for (String childPolicy : intersectedPolicies) {
                    // The node should not already exist.
                    if (!alreadyValid.contains(childPolicy)) {
                        // Each new node is a sibling of the anyPolicy node. It takes that node's
                        // qualifiers and criticality, and its expected set holds only its own
                        // policy.
                        addNode((PolicyTreeNode) currentNode.getParent(),
                                childPolicy, qualifiers,
                                currentNode.isCritical(), childPolicy);
                    }
                }
                // The anyPolicy node is removed only after its replacements have been attached to
                // the same parent.
                removeNode(currentNode);
            }
        }
        // Removing nodes can leave branches above the last level with no children. Those branches
        // are cut here.
        pruneLevel(this.depth - 1);
    }

    /**
     * Remove the tree branches that do not have children at the specified
     * level.
     * 
     * @param level the level to attempt to prune.
     */
    void pruneLevel(int level) {
        // Search through this level and search backwards until lowest nonempty
        // level is found.
        List<PolicyTreeNode> currentLevel =
            new ArrayList<PolicyTreeNode>(levels[level]);
        // The walk stops at level 0 even if that level is empty too.
        while (currentLevel.isEmpty() && level > 0) {
            // Refresh the current level until we find a nonempty one.
            level--;
            currentLevel = new ArrayList<PolicyTreeNode>(levels[level]);
        }
        // Run up the tree from the lowest nonempty level, removing as we go.
        for (PolicyTreeNode initialNode : currentLevel) {
            PolicyTreeNode currentNode = initialNode;
            int lvl = level;
            // Childless nodes are removed while walking upward. The lvl counter ends the walk
            // after the root, whose parent is null. Removing the root empties the tree.
            while (lvl > -1 && !currentNode.getChildren().hasNext()) {
                PolicyTreeNode parent = (PolicyTreeNode) currentNode.getParent();
                removeNode(currentNode);
                currentNode = parent;
                lvl--;
            }
        }
    }

    /**
     * Gets the valid policies of the nodes in the anyPolicyChildren set.
     * 
     * @return the set of valid policies of the children.
     */
    private Set<String> getValidPolicies() {
        Set<String> allowedPolicies =
            new HashSet<String>();
        for (PolicyTreeNode anyNode : anyPolicyChildren) {
            allowedPolicies.add(anyNode.getValidPolicy());
        }
        return allowedPolicies;
    }

    /**
     * Remove the specified node from all of its data structures.
     * 
     * @param child the node to remove.
     */
    void removeNode(PolicyTreeNode child) {
        levels[child.getDepth()].remove(child);
        anyPolicyChildren.remove(child);
        // Depth 0 is the root, so removing it empties the tree. Other nodes are detached from
        // their parents.
        if (child.getDepth() == 0) {
            this.root = null;
        } else {
            child.detach();
        }
    }

    /**
     * Remove the specified node and all the specified node's children
     * and descendants.
     * 
     * @param child the node at which to cut the subtree.
     */
    void removeSubtree(PolicyTreeNode child) {
        List<PolicyTreeNode> subtree = new ArrayList<PolicyTreeNode>();
        // All nodes are collected before any is removed, so no children iterator is read while
        // nodes are being detached.
        collectSubtree(child, subtree);
        for (PolicyTreeNode node : subtree) {
            removeNode(node);
        }
    }

    /**
     * Add the specified node and its children and descendants to a list.
     * 
     * @param child the node at which to collect the subtree.
     * @param treeNodes the list to which nodes are added.
     */
    private void collectSubtree(PolicyTreeNode child,
                                List<PolicyTreeNode> treeNodes) {
        // The traversal is post-order. Descendants are listed before their ancestor, so removal
        // runs from the leaves upward.
        Iterator<? extends PolicyNode> childrenIterator = child.getChildren();
        while (childrenIterator.hasNext()) {
            PolicyTreeNode childAsNode = (PolicyTreeNode) childrenIterator.next();
            collectSubtree(childAsNode, treeNodes);
        }
        treeNodes.add(child);
    }
}
