package belvabex;

/**
 * Walks the tree on the event thread and writes all its nodes, as an SN array, into nodes[0].
 */
final class GetNodesTask implements Runnable
{
    private final Object[] nodes;

    /**
     * nodes must have at least one element; only nodes[0] is written.
     */
    GetNodesTask(Object[] nodes) {
        this.nodes = nodes;
    }

    @Override
    public final void run() {
        nodes[0] = JSInterface.toTreeNodes(ImageTree.allNodes());
    }
}
