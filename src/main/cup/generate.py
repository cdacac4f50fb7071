#!/usr/bin/env python3
"""Regenerates src/main/java/com/drabenix/xquery/language/XQueryParser.java from xquery.cup.

Usage (from the project root): python3 src/main/cup/generate.py [path/to/java-cup.jar]
The jar is com.github.vbmacher:java-cup:11b-20160615-3 (default: ~/.m2/repository/...); it is
needed only here, not by the build. CUP builds the LALR tables; this script re-encodes them in
LALRParser's packed form (CUP stores each value +2, LALRParser does not) and turns the grammar's
actions into XQueryParser.performAction: a label on a terminal binds the Token on the parse stack,
on a non-terminal the symbol's value; Pleft/Pright are the offsets spanned by the production.
"""
import os, re, subprocess, sys, tempfile

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, '..', '..', '..'))
GRAMMAR = os.path.join(HERE, 'xquery.cup')
LANG = os.path.join(ROOT, 'src/main/java/com/drabenix/xquery/language')
JAR = sys.argv[1] if len(sys.argv) > 1 else os.path.expanduser(
    '~/.m2/repository/com/github/vbmacher/java-cup/11b-20160615-3/java-cup-11b-20160615-3.jar')
EXPECTED_CONFLICTS = 5   # '/' before '*', occurrence '+'/'*' after a type, 'update if' without else,
                         # 'replace(' with a comma inside: the lexer's update keyword taken as fn:replace
CASES_PER_METHOD = 100


def run_cup(tmp):
    r = subprocess.run(['java', '-cp', JAR, 'java_cup.Main', '-parser', 'CupParser', '-symbols', 'CupSym',
                    '-interface', '-nopositions', '-expect', str(EXPECTED_CONFLICTS), GRAMMAR],
                   cwd=tmp, stdout=subprocess.DEVNULL, stderr=subprocess.PIPE, text=True)
    if not os.path.exists(os.path.join(tmp, 'CupParser.java')):
        sys.exit(r.stderr)
    return open(os.path.join(tmp, 'CupParser.java')).read(), open(os.path.join(tmp, 'CupSym.java')).read()


def java_unescape(lit):
    out, i = [], 0
    while i < len(lit):
        c = lit[i]
        if c != '\\':
            out.append(ord(c)); i += 1; continue
        n = lit[i + 1]
        if n == 'u':
            j = i + 1
            while lit[j] == 'u':
                j += 1
            out.append(int(lit[j:j + 4], 16)); i = j + 4
        elif n in '01234567':
            m = re.match(r'[0-7]{1,3}', lit[i + 1:]).group(0)
            if len(m) == 3 and m[0] > '3':
                m = m[:2]
            out.append(int(m, 8)); i += 1 + len(m)
        else:
            out.append(ord({'n': '\n', 't': '\t', 'r': '\r', 'b': '\b', 'f': '\f'}.get(n, n))); i += 2
    return out


def cup_table(src, name):
    m = re.search(r'short\s*(?:\[\]\[\])?\s*' + name + r'\s*(?:\[\]\[\])?\s*=\s*unpackFromStrings\(new String\[\]\s*\{(.*?)\}\);', src, re.S)
    chars = []
    for lit in re.findall(r'"((?:[^"\\]|\\.)*)"', m.group(1), re.S):
        chars += java_unescape(lit)
    rows, n = [], 2
    for _ in range((chars[0] << 16) | chars[1]):
        size = (chars[n] << 16) | chars[n + 1]; n += 2
        rows.append([((c - 2) & 0xFFFF) for c in chars[n:n + size]]); n += size
    return rows


def pack(rows):
    chars = [len(rows) >> 16, len(rows) & 0xFFFF]
    for r in rows:
        chars += [len(r) >> 16, len(r) & 0xFFFF] + r
    lits, cur = [], []
    for c in chars:
        ch = chr(c)
        # octal below 256: a unicode escape of a line end, quote or backslash would break the literal
        cur.append(ch if 32 <= c < 127 and ch not in '"\\' else '\\%03o' % c if c < 256 else '\\u%04x' % c)
        if len(cur) >= 12000:
            lits.append(''.join(cur)); cur = []
    lits.append(''.join(cur))
    return ',\n\t\t'.join('"%s"' % l for l in lits)


def parse_grammar(text):
    decl = {}
    for kind, typ, names in re.findall(r'^(terminal|non terminal)\s+([\w.<>]+)\s+([^;]+);', text, re.M):
        for n in names.split(','):
            decl[n.strip()] = (kind == 'terminal', typ)
    imports = re.findall(r'^import\s+[^;]+;', text, re.M)
    body = text[re.search(r'start with \w+;', text).end():]
    toks = re.findall(r'\{:.*?:\}|::=|[|;]|[\w$]+(?::\w+)?', body, re.S)
    prods, lhs, alt = [], None, None
    for t in toks:
        if t == '::=':
            lhs, alt = last, []
        elif t in ('|', ';'):
            if lhs is not None:
                prods.append((lhs, alt))
                alt = []
            if t == ';':
                lhs = None
        elif t.startswith('{:'):
            alt.append(('{', t[2:-2].strip()))
        else:
            last = t
            if lhs is not None:
                alt.append(tuple(t.split(':')) if ':' in t else (t, None))
    return decl, imports, prods


def action_code(lhs, alt, decl, lhs_index):
    syms = [s for s in alt if s[0] != '{']
    code = ''.join(s[1] for s in alt if s[0] == '{')
    n = len(syms)
    lines = []
    for i, (sym, label) in enumerate(syms):
        if label:
            k = n - 1 - i
            term, typ = decl[sym]
            if term:
                lines.append('Token %s = (Token) m_parserStack.peek(%d);' % (label, k))
            else:
                lines.append('%s %s = (%s) m_parserStack.peek(%d).value;' % (typ, label, typ, k))
    if 'Pleft' in code:
        lines.append('int Pleft = left(%d);' % n)
    if 'Pright' in code:
        lines.append('int Pright = right(%d);' % n)
    lines.append('Object RESULT = null;')
    if code:
        lines.append(code)
    lines.append('return symbol(%d, %d, RESULT);' % (lhs_index, n))
    return lines


def main():
    text = open(GRAMMAR).read()
    decl, imports, prods = parse_grammar(text)
    with tempfile.TemporaryDirectory() as tmp:
        src, symsrc = run_cup(tmp)
    ours = dict(re.findall(r'int\s+(\w+)\s*=\s*(-?\d+);', open(os.path.join(LANG, 'XQuerySymbols.java')).read()))
    for name, val in re.findall(r'int\s+(\w+)\s*=\s*(\d+);', symsrc):
        if decl.get(name, (False,))[0] or name in ('EOF', 'error'):
            assert ours[name] == val, 'terminal %s is %s in CUP, %s in XQuerySymbols' % (name, val, ours[name])
    production = cup_table(src, '_production_table')
    action = cup_table(src, '_action_table')
    reduce = cup_table(src, '_reduce_table')
    start_state = int(re.search(r'int start_state\(\)\s*\{\s*return (\d+);', src).group(1))
    start_prod = int(re.search(r'int start_production\(\)\s*\{\s*return (\d+);', src).group(1))
    numbers = {}
    for num, sig in re.findall(r'case (\d+): // ([^\n]*)', src):
        numbers[' '.join(sig.split())] = int(num)
    cases = {}
    for lhs, alt in prods:
        sig = ' '.join([lhs, '::='] + [s[0] for s in alt if s[0] != '{'])
        num = numbers[sig]
        cases[num] = (sig, action_code(lhs, alt, decl, production[num][0]))
    out = []
    w = out.append
    w('package com.drabenix.xquery.language;\n')
    w('import static com.drabenix.xquery.language.XQuerySymbols.*;\n')
    w('import com.drabenix.error.TLException;')
    w('import com.drabenix.util.CharArrayReference;')
    w('import com.drabenix.util.log.MessageLog;')
    w('import com.drabenix.xquery.compile.StaticContext;')
    for i in imports:
        if 'language.' not in i:
            w(i)
    w('''
/**
 * LALR parser for XQuery, generated by src/main/cup/generate.py from src/main/cup/xquery.cup; do
 * not edit by hand. parse() returns the query body (a compile Sequence); the prolog acts on the
 * StaticContext through XQueryTreeBuilder.
 */
public class XQueryParser extends LALRParser
{
	private static final short[][] PRODUCTION_TABLE = unpackFromStrings(new String[] {
		%s});

	private static final short[][] ACTION_TABLE = unpackFromStrings(new String[] {
		%s});

	private static final short[][] REDUCE_TABLE = unpackFromStrings(new String[] {
		%s});

	private final StaticContext m_staticContext;

	private XQueryTreeBuilder b;

	public XQueryParser(StaticContext staticContext)
	{
		assert staticContext != null : "XQueryParser::XQueryParser(): staticContext is null.";
		m_staticContext = staticContext;
	}

	@Override
	protected short[][] getProductionTable() { return PRODUCTION_TABLE; }

	@Override
	protected short[][] getActionTable() { return ACTION_TABLE; }

	@Override
	protected short[][] getReduceTable() { return REDUCE_TABLE; }

	@Override
	protected int getStartState() { return %d; }

	@Override
	protected int getStartProduction() { return %d; }

	@Override
	public int getEOFSymbol() { return EOF; }

	@Override
	public int getErrorSymbol() { return error; }

	@Override
	protected TokenModel getTokens(CharArrayReference query) throws TLException
	{
		// The lexer reads the statement's array from index 0 (a function body is a span of its module).
		if (query.getOffset() != 0)
		{
			query = new com.drabenix.util.CharString(query.toString());
		}
		TokenModel model = new TokenModel(m_staticContext.getQueryEnvironment().getXQueryVersion());
		new XQueryLexxer(m_staticContext, query, new MessageLog()
		{
			public void log(int messageFamily, TLException message) throws TLException
			{
				m_staticContext.log(messageFamily, message);
			}
		}).lexx(model);
		return model;
	}

	// Offset where the n topmost stack symbols start (the end of the symbol below them when n is 0).
	private int left(int n)
	{
		return n == 0 ? m_parserStack.peek(0).m_right : m_parserStack.peek(n - 1).m_left;
	}

	private int right(int n)
	{
		return m_parserStack.peek(0).m_right;
	}

	private Symbol symbol(int lhs, int n, Object value)
	{
		int l = left(n);
		return new Symbol(lhs, -1, -1, value, l, n == 0 ? l : right(n));
	}

	@Override
	protected Symbol performAction(int production) throws Exception
	{
		if (b == null || b.getQuery() != m_queryReference)
		{
			b = new XQueryTreeBuilder(m_staticContext, m_queryReference, m_processingModuleDefinition);
		}
		switch (production / %d)
		{''' % (pack(production), pack(action), pack(reduce), start_state, start_prod, CASES_PER_METHOD))
    nparts = (len(production) + CASES_PER_METHOD - 1) // CASES_PER_METHOD
    for p in range(nparts):
        w('\t\t\tcase %d: return actions%d(production);' % (p, p))
    w('\t\t}\n\t\tthrow new IllegalStateException("XQueryParser::performAction(): no production " + production);\n\t}')
    for p in range(nparts):
        w('\n\tprivate Symbol actions%d(int production) throws Exception\n\t{\n\t\tswitch (production)\n\t\t{' % p)
        for num in range(p * CASES_PER_METHOD, min(len(production), (p + 1) * CASES_PER_METHOD)):
            if num == start_prod or num not in cases:
                continue
            sig, lines = cases[num]
            w('\t\t\tcase %d: // %s\n\t\t\t{' % (num, sig))
            for l in lines:
                w('\t\t\t\t' + l)
            w('\t\t\t}')
        w('\t\t}\n\t\treturn symbol(m_productionTable[production][0], m_productionTable[production][1], null);\n\t}')
    w('}')
    open(os.path.join(LANG, 'XQueryParser.java'), 'w').write('\n'.join(out) + '\n')
    print('XQueryParser: %d productions, %d states' % (len(production), len(action)))


main()
