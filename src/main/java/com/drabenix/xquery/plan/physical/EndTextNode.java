/*
 * Plan step that ends a text node in generated output code. The constructor flag picks one of two
 * behaviours. At the end of output, the node is closed through PRE_NODE and the text status is
 * cleared. Otherwise only the text status is normalised.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.codegen.ByteCode;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;

public class EndTextNode extends AbstractPhysicalStep {
  /**
   * Chooses the code path in render and is shown as the is-end-of-output attribute in the plan
   * XML.
   */
  private boolean m_endOfOutput;

  public EndTextNode(boolean endOfOutput) {
    m_endOfOutput = endOfOutput;
  }

  public void render(QNameTable names, OutputSequence os, int depth)
      throws TLException {
    int i = 0;

    // Indices run 1 for the element, then 2 for its attribute one level deeper.
    os.storeElement(++i,
                    Physical.NAMESPACE_PREFIX,
                    names.get("http://www.plan-vendor.example/xquery/physical-plan", "end-text-node"),
                    depth,
                    null,
                    true);
    os.storeAttribute(++i,
                      null,
                      names.get(null, "is-end-of-output"),
                      XSBoolean.getBoolean(m_endOfOutput),
                      depth + 1,
                      null,
                      null,
                      true);
  }

  protected ByteCodeOutputStream render(CompilerCache compilerCache,
                                        ByteCodeOutputStream bcos) {
    if (m_endOfOutput) {
      // Same closing sequence as EndRedirect.closeText: PRE_NODE gets output, text status, node
      // counter and depth, then the status is set to 0.
      bcos.load(XQueryClassInstance.OUTPUT_INDEX);
      compilerCache.pushTextStatus(bcos);
      compilerCache.pushNodeCounter(bcos);
      compilerCache.pushDepth(bcos);
      bcos.invoke(Store.PRE_NODE);
      bcos.push(0);
      compilerCache.saveTextStatus(bcos);
    } else {
      // IFEQ skips ahead when the status is 0; any nonzero status is overwritten with 1. For
      // example, 2 becomes 1 and 0 stays 0.
      compilerCache.pushTextStatus(bcos);
      bcos.write(ByteCode.IFEQ);
      bcos.leap();
      bcos.push(1);
      compilerCache.saveTextStatus(bcos);
      bcos.land();
    }
    return bcos;
  }

  public short getStackUsage() {
    return 5;
  }

  public short getStackNetUsage() {
    return 0;
  }
}
