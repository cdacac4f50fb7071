package com.drabenix.xquery.compile;

import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.compile.types.SequenceType;

/**
 * Represents a single clause of a typeswitch statement.
 */
public class TypeswitchClause
{
	private SequenceType m_sequenceType;
	private Sequence     m_sequence;
	private InternalVariable   m_boundVar;
	private QName        m_boundName;
	
	
	/**
	 * Constructor used when a variable is being bound to the clause.
	 */
	public TypeswitchClause(SequenceType sequenceType,
                            Sequence sequence,
                            QName name)
	{
		m_sequenceType = sequenceType;
		m_sequence     = sequence;
		m_boundName    = name;
	}
	
	
	/**
	 * Binds a variable to the clause's name.
	 * 
	 * @param sequence Sequence to which the clause is based.
	 * 
	 * @return Variable bound to the clause's name.
	 */
	protected Variable bind(Sequence sequence)
	{
		assert sequence!=null : "TypeswitchClause::bind(): sequenc is null.";
        
        // With no bound name, no variable is created and bind returns whatever m_boundVar already
        // holds, null for a fresh clause.
        if(m_boundName != null)
        {
            m_boundVar = new InternalVariable(m_boundName, sequence);
            StaticContext.getInstance().setBinding(m_boundVar);
        }
		
		return m_boundVar;
	}
	
	
	protected void unbind()
	{
		// The binding is removed by name, and only when bind has created a variable.
		if(m_boundVar != null)
			StaticContext.getInstance().removeBinding(m_boundName);
	}
	
	
	protected QName getBoundName()
	{
		return m_boundName;
	}
	
	
	public SequenceType getSequenceType()
	{
		return m_sequenceType;
	}
	
	
	public void setSequenceType(SequenceType type)
	{
		m_sequenceType = type;
	}
	
	public Sequence getSequence()
	{
		return m_sequence;
	}
	
	
    public void setSequence(Sequence sequence)
	{
		m_sequence = sequence;
	}


	public final InternalVariable getBoundVariable()
	{
		return m_boundVar;
	}
	
	
	public String toString()
	{
		UnsyncStringBuffer sb = new UnsyncStringBuffer();
		
		// A null sequence type marks the default clause.
		sb.append(m_sequenceType==null ? "default" : m_sequenceType.toString());
		sb.append(" yields ");
		sb.append(m_sequence.toString());
		
		return sb.toString();
	}
}
