/*
 * Runnable that passes one ImageFile to its TreeBuilder's addNode, so tree insertion runs on the
 * event thread.
 */
package belvabex;

final class NodeInserter
  implements Runnable
{
  private ImageFile imageFile;
  private TreeBuilder owner;

  NodeInserter(TreeBuilder builder, ImageFile imageFile)
  {
    this.owner = builder;
    this.imageFile = imageFile;
  }

  public final void run() {
    this.owner.addNode(this.imageFile);
  }
}
