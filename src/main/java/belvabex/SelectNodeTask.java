package belvabex;

/**
 * Selects a script's node in the tree and scrolls to it; run on the event thread.
 */
final class SelectNodeTask implements Runnable
{
    private final SN node;

    SelectNodeTask(SN node) {
        this.node = node;
    }

    @Override
    public final void run() {
        // A null node is ignored. Only SN's node is scrolled to.
        if (node != null) ImageTree.scrollToNode(node.node);
    }
}
