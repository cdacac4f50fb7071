/*
 * Closes an option scope opened by the paired BeginOption. At this point the generated code writes
 * the option's original value back into the dynamic context. BeginOption supplies both the
 * option's unique id and the code that pushes the saved value.
 */
package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.codegen.XQueryClassInstance;
import com.drabenix.xquery.dynamic.DynamicContext;

/**
 * Plain physical step; its only state is the BeginOption it undoes.
 */
public class EndOption extends AbstractPhysicalStep {
  private final BeginOption m_beginOption;

  public EndOption(BeginOption beginOption) {
    super(beginOption.getLexicalForm());

    m_beginOption = beginOption;
  }


  public void render(QNameTable names, OutputSequence os, int depth)
      throws TLException {
    os.storeElement(0,
                    Physical.NAMESPACE_PREFIX,
                    names.get("http://www.plan-vendor.example/xquery/physical-plan", "end-option"),
                    depth,
                    null,
                    true);
  }

  public short getStackUsage() {
    return 3;
  }

  public short getStackNetUsage() {
    return 0;
  }

  public ByteCodeOutputStream render(CompilerCache compilerCache,
                                     ByteCodeOutputStream bcos) {
    // The arguments are pushed in SET_OPTION's order: dynamic context, option id, then the
    // original value. getStackUsage's 3 counts these three pushes.
    bcos.load(XQueryClassInstance.DYNAMIC_INDEX);
    bcos.push(m_beginOption.getOption().getUniqueId());
    m_beginOption.pushOriginal(bcos);
    bcos.invoke(DynamicContext.SET_OPTION);
    return bcos;
  }
}
