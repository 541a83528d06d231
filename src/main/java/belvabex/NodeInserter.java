package belvabex;

/**
 * Event-thread task that adds one ImageFile to the tree through addNode.
 */
final class NodeInserter
  implements Runnable
{
  private ImageFile node;
  private TreeBuilder owner;

  NodeInserter(TreeBuilder builder, ImageFile node)
  {
    this.owner = builder;
    this.node = node;
  }

  public final void run() {
    this.owner.addNode(this.node);
  }
}
