/*
 * Maps each pair of lexer state and token number to an int transition code, which callers either
 * test against ERROR with isLegalToken or unpack into a Transition with getTransition.
 * getTransitionCode dispatches on the state to one private lookup per state, and each lookup
 * returns the code for the token, or 19 when that state does not list the token. A code's low byte
 * is a target state, bit 0x8000 is the PUSH flag, bit 0x4000 is the X_DEFAULT flag, and bits 8 to
 * 13 (mask 0x3f00) carry a second state number. The class has no fields and every method is
 * static, so calls need no set-up and may come in any order.
 */
package com.drabenix.xquery.language;

/**
 * Implements XQueryStates, whose constants name the state numbers that the lookups below write as
 * plain literals with trailing comments.
 */
public class XQueryStateTable implements XQueryStates
{
    /* Private constructor so no instances can be made */
    private XQueryStateTable()
    {
    }

    /**
     * True unless the lookup gives exactly 19. Any code with the PUSH or X_DEFAULT flag is at
     * least 16384, so it can never equal 19 and always counts as legal. States with no lookup also
     * give 19, so no token is legal in them.
     */
    public static boolean isLegalToken(int token, int state)
    {
        return getTransitionCode(token, state) != 19; //ERROR
    }

    /**
     * Builds a new Transition on every call from the packed code. It passes, in order: the PUSH
     * bit, the X_DEFAULT bit, the state number in bits 8 to 13, whether the code is POP, and the
     * low byte.
     */
    public static Transition getTransition(int token, int state)
    {
        int transitionCode = getTransitionCode(token, state);
        // Example: 35851 is 0x8C0B, so PUSH is set, X_DEFAULT is clear, (0x0C00 >> 8) gives 12 and
        // the low byte gives 11. Pop is tested against the whole code rather than the low byte, so
        // only the bare value 20 unpacks as a pop.
        Transition transition = new Transition(32768 == (0x8000 & transitionCode), 16384 == (0x4000 & transitionCode), (transitionCode & 0x3f00) >> 8, 20 == transitionCode, transitionCode & 255); //POP
        return transition;
    }

    /**
     * The case labels run from 0 to 38 but skip 17, 19, 20 and 21. Those four states, like 39, any
     * negative number and anything above 38, fall through to 19, so no token is legal in them. The
     * lookup for state 32 calls back into this method with state 12 for every token it does not
     * list itself.
     */
    public static int getTransitionCode(int token, int state)
    {
        switch(state){
            case 0: // '\0'
                return defaultState(token);
            case 1: // '\001'
                return elementContent(token);
            case 2: // '\002'
                return exprComment(token);
            case 3: // '\003'
                return endTag(token);
            case 4: // '\004'
                return kindTestForPI(token);
            case 5: // '\005'
                return processingInstruction(token);
            case 6: // '\006'
                return processingInstructionContent(token);
            case 7: // '\007'
                return aposAttributeContent(token);
            case 8: // '\b'
                return quotAttributeContent(token);
            case 9: // '\t'
                return xmlComment(token);
            case 10: // '\n'
                return cdataSection(token);
            case 11: // '\013'
                return startTag(token);
            case 12: // '\f'
                return operatorState(token);
            case 13: // '\r'
                return namespaceDecl(token);
            case 14: // '\016'
                return namespaceKeyword(token);
            case 15: // '\017'
                return xmlspaceDecl(token);
            case 16: // '\020'
                return itemType(token);
            case 18: // '\022'
                return varname(token);
            case 22: // '\026'
                return admin(token);
            case 23: // '\027'
                return update(token);
            case 24: // '\030'
                return wordList(token);
            case 25: // '\031'
                return adminQName(token);
            case 26: // '\032'
                return updateEnd(token);
            case 27: // '\033'
                return updateNCName(token);
            case 28: // '\034'
                return updateQName(token);
            case 29: // '\035'
                return prologOptions(token);
            case 30: // '\036'
                return kindtest(token);
            case 31: // '\037'
                return extKey(token);
            case 32: // ' '
                return occurenceIndicator(token);
            case 33: // '!'
                return closeKindTest(token);
            case 34: // '"'
                return schemaContextStep(token);
            case 35: // '#'
                return schemaGlobalTypename(token);
            case 36: // '$'
                return importService(token);
            case 37: // '%'
                return importServiceNS(token);
            case 38: // '&'
                return fullTextDefault(token);
        }
        return 19; //ERROR
    }

    /**
     * Returns a fixed list of codes for each state, written in the same packing as transition
     * codes. For example, 32777 is 0x8009, which is the PUSH flag with low byte 9, and 32768 is
     * the PUSH flag alone. A new array is allocated on each call, so a caller may change it
     * without affecting later calls. Entries can repeat (state 8 lists 8 twice), so the result is
     * not a set. States 2, 17, 20, 31 and 35 and up have no case here.
     */
    public static int[] getNextStates(int state)
    {
        switch(state){
            case 0: // '\0'
                return new int[] {
                        0, 32768, 12, 13, 14, 15, 16, 18, 20, 35851, 
                        32777, 32773, 32778, 21, 22, 28, 23
                    };
            case 1: // '\001'
                return new int[] {
                        33024, 33035, 3, 33033, 33029, 33034, 20, 1
                    };
            case 3: // '\003'
                return new int[] {
                        3, 20
                    };
            case 4: // '\004'
                return new int[] {
                        20, 4
                    };
            case 5: // '\005'
                return new int[] {
                        6
                    };
            case 6: // '\006'
                return new int[] {
                        6, 20
                    };
            case 7: // '\007'
                return new int[] {
                        11, 7
                    };
            case 8: // '\b'
                return new int[] {
                        34816, 11, 8, 8, 20
                    };
            case 9: // '\t'
                return new int[] {
                        9, 20
                    };
            case 10: // '\n'
                return new int[] {
                        20, 10
                    };
            case 11: // '\013'
                return new int[] {
                        1, 8, 7, 11, 20
                    };
            case 12: // '\f'
                return new int[] {
                        0, 32768, 12, 13, 14, 15, 16, 18, 12, 20, 
                        28, 22, 23
                    };
            case 13: // '\r'
                return new int[] {
                        0, 13
                    };
            case 14: // '\016'
                return new int[] {
                        12, 13, 14
                    };
            case 15: // '\017'
                return new int[] {
                        0, 15
                    };
            case 16: // '\020'
                return new int[] {
                        0, 32768, 12, 16, 18, 16
                    };
            case 18: // '\022'
                return new int[] {
                        12
                    };
            case 19: // '\023'
                return new int[] {
                        19
                    };
            case 21: // '\025'
                return new int[] {
                        0, 23, 27, 26, 25
                    };
            case 22: // '\026'
                return new int[] {
                        22, 0
                    };
            case 23: // '\027'
                return new int[] {
                        23, 27, 28, 0, 32768, 26
                    };
            case 24: // '\030'
                return new int[] {
                        24, 0
                    };
            case 25: // '\031'
                return new int[] {
                        25, 0
                    };
            case 26: // '\032'
                return new int[] {
                        0
                    };
            case 27: // '\033'
                return new int[] {
                        23
                    };
            case 28: // '\034'
                return new int[] {
                        23
                    };
            case 29: // '\035'
                return new int[] {
                        0, 29
                    };
            case 30: // '\036'
                return new int[] {
                        0
                    };
            case 32: // ' '
                return new int[] {
                        0
                    };
            case 33: // '!'
                return new int[] {
                        0
                    };
            case 34: // '"'
                return new int[] {
                        0
                    };
        }
        // Any state without a case gets a one-element ERROR array rather than an empty one, so
        // callers always receive at least one entry.
        return new int[] {
                19
            };
    }

    /**
     * Lookup for state 0. Most listed tokens stay in 0 or move to a plain state such as 12, 13,
     * 14, 16, 18, 22, 25, 29 or 36. The large values are packed push codes, and each of them keeps
     * 12 or 0 in bits 8 to 13.
     */
    private static int defaultState(int token)
    {
        switch(token){
            case 5:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 28:
            case 58:
            case 70:
            case 79:
            case 80:
            case 83:
            case 87:
            case 99:
            case 104:
            case 112:
            case 113:
            case 129:
            case 130:
            case 143:
            case 145:
            case 174:
            case 191:
            case 192:
            case 195:
            case 196:
            case 199:
            case 200:
            case 203:
            case 204:
            case 205:
            case 206:
            case 208:
            case 209:
            case 213:
            case 214:
            case 231:
            case 237:
            case 238:
            case 239:
            case 240:
            case 241:
            case 242:
            case 265:
            case 266:
            case 269:
            case 325:
                return 0;
            case 8:
            case 47:
            case 234:
                // 52224 is 0xCC00: both PUSH and X_DEFAULT are set, bits 8 to 13 give 12, and the
                // target is 0. It is the only code in this class that sets the X_DEFAULT bit.
                return 52224;
            case 9:
            case 41:
            case 48:
            case 123:
            case 141:
            case 180:
            case 181:
            case 233:
            case 235:
            case 236:
            case 254:
                // 35840 is 0x8C00, which means a push with 12 in bits 8 to 13 and target state 0.
                return 35840;
            case 20:
                // 35850 is 0x8C0A, which means a push with 12 kept and target state 10.
                return 35850;
            case 29:
            case 91:
            case 124:
            case 150:
            case 151:
            case 152:
            case 182:
            case 183:
            case 253:
                // 35870 is 0x8C1E, which means a push with 12 kept and target state 30. The same
                // value is returned for a second group of tokens further down.
                return 35870;
            case 31:
            case 33:
            case 43:
            case 44:
            case 45:
            case 75:
            case 90:
            case 103:
            case 105:
            case 109:
            case 116:
            case 117:
            case 118:
            case 121:
            case 156:
            case 177:
            case 178:
            case 223:
            case 224:
            case 227:
            case 260:
            case 293:
            case 304:
            case 305:
            case 306:
            case 321:
                return 12;
            case 32:
            case 34:
            case 144:
            case 232:
                return 13;
            case 36:
            case 37:
            case 71:
            case 146:
                return 14;
            case 38:
            case 170:
                return 32768;
            case 42:
            case 57:
            case 59:
            case 82:
            case 114:
            case 147:
            case 197:
            case 198:
                return 18;
            case 85:
                // 35851 (0x8C0B) targets 11, 35844 (0x8C04) targets 4, 35849 (0x8C09) targets 9
                // and 35845 (0x8C05) targets 5. All four keep 12 in bits 8 to 13.
                return 35851;
            case 97:
                return 35844;
            case 106:
                return 20;
            case 110:
                return 16;
            case 131:
            case 153:
            case 154:
            case 155:
                return 35870;
            case 132:
            case 133:
            case 148:
                return 35840;
            case 138:
                return 35849;
            case 140:
                return 35845;
            case 162:
            case 175:
            case 179:
            case 217:
            case 243:
            case 244:
            case 245:
            case 250:
            case 257:
            case 258:
            case 259:
            case 261:
            case 262:
            case 264:
                return 29;
            case 165:
                // 32799 is 0x801F, which means a push with 0 in bits 8 to 13 and target 31. In
                // several lookups, token 165 pushes into 31 and token 168 pushes into 2, with bits
                // 8 to 13 holding the state being left.
                return 32799;
            case 168:
                // 32770 is 0x8002, which means a push with 0 kept and target 2.
                return 32770;
            case 171:
                return 36;
            case 185:
            case 186:
            case 190:
                return 25;
            case 193:
            case 194:
            case 215:
            case 222:
                return 22;
            case 318:
                // 42496 is 0xA600. The 0x2000 bit here belongs to the 0x3f00 field, not to
                // X_DEFAULT, so bits 8 to 13 give 38 and the target is 0.
                return 42496;
        }
        // Every token that is not listed gets ERROR, and each lookup below ends the same way.
        return 19;
    }

    /**
     * Lookup for state 12, which is also used by state 32 for the tokens that state does not list.
     * Only 38, 106 and the push codes lead anywhere other than a plain state.
     */
    private static int operatorState(int token)
    {
        switch(token){
            case 2:
            case 6:
            case 7:
            case 27:
            case 28:
            case 40:
            case 46:
            case 54:
            case 58:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 72:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 92:
            case 95:
            case 96:
            case 99:
            case 108:
            case 111:
            case 112:
            case 113:
            case 115:
            case 116:
            case 125:
            case 126:
            case 130:
            case 135:
            case 136:
            case 149:
            case 157:
            case 158:
            case 159:
            case 161:
            case 184:
            case 189:
            case 191:
            case 199:
            case 201:
            case 203:
            case 204:
            case 207:
            case 208:
            case 210:
            case 212:
            case 227:
            case 231:
            case 298:
            case 304:
            case 305:
            case 306:
                return 0;
            case 3:
            case 17:
            case 18:
            case 19:
            case 74:
            case 110:
            case 127:
                return 16;
            case 4:
            case 26:
            case 31:
            case 33:
            case 39:
            case 43:
            case 44:
            case 45:
            case 49:
            case 50:
            case 75:
            case 90:
            case 103:
            case 105:
            case 109:
            case 117:
            case 118:
            case 121:
            case 143:
            case 187:
            case 188:
            case 211:
            case 272:
            case 273:
            case 274:
            case 275:
            case 276:
            case 277:
            case 278:
            case 279:
            case 280:
            case 281:
            case 284:
            case 285:
            case 286:
            case 287:
            case 288:
            case 289:
            case 290:
            case 291:
            case 294:
            case 295:
            case 296:
            case 297:
            case 299:
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
            case 309:
            case 310:
            case 311:
            case 312:
            case 313:
            case 314:
            case 315:
            case 316:
            case 317:
            case 322:
                return 12;
            case 32:
            case 232:
                return 13;
            case 34:
                return 13;
            case 36:
            case 37:
            case 71:
            case 146:
                return 14;
            case 38:
                return 32768;
            case 42:
            case 57:
            case 59:
            case 82:
            case 114:
            case 197:
            case 198:
                return 18;
            case 106:
                return 20;
            case 132:
            case 133:
                return 35840;
            case 165:
                // 35871 is 0x8C1F, so it pushes into 31 with 12 kept. 35842 is 0x8C02, so it
                // pushes into 2 with 12 kept.
                return 35871;
            case 168:
                return 35842;
            case 265:
            case 266:
            case 267:
            case 268:
            case 270:
            case 271:
            case 323:
            case 324:
                return 38;
        }
        return 19;
    }

    /**
     * Lookup for state 13. 36127 is 0x8D1F, which pushes into 31 with 13 kept, and 36098 is
     * 0x8D02, which pushes into 2 with 13 kept. Token 121 returns to 0.
     */
    private static int namespaceDecl(int token)
    {
        switch(token){
            case 54:
            case 143:
            case 202:
                return 13;
            case 121:
                return 0;
            case 165:
                return 36127;
            case 168:
                return 36098;
        }
        return 19;
    }

    /**
     * Lookup for state 14. 36383 is 0x8E1F and 36354 is 0x8E02, so each pushes into 31 or 2 with
     * 14 kept. Token 89 moves on to state 13.
     */
    private static int namespaceKeyword(int token)
    {
        switch(token){
            case 7:
            case 121:
                return 0;
            case 35:
            case 36:
            case 37:
            case 143:
                return 14;
            case 89:
                return 13;
            case 165:
                return 36383;
            case 168:
                return 36354;
        }
        return 19;
    }

    /**
     * Lookup for state 15. Only token 143 is accepted and it stays in 15; tokens 165 and 168 push
     * as 0x8F1F and 0x8F02, with 15 kept.
     */
    private static int xmlspaceDecl(int token)
    {
        switch(token){
            case 143:
                return 15;
            case 165:
                return 36639;
            case 168:
                return 36610;
        }
        return 19;
    }

    /**
     * Lookup for state 16. 40990 is 0xA01E, which pushes into 30 with 32 in bits 8 to 13, and
     * 40964 is 0xA004, which pushes into 4 with 32 kept. 36895 (0x901F) and 36866 (0x9002) keep 16
     * instead.
     */
    private static int itemType(int token)
    {
        switch(token){
            case 29:
            case 91:
            case 124:
            case 150:
            case 151:
            case 152:
            case 182:
            case 183:
            case 253:
                return 40990;
            case 42:
                return 18;
            case 73:
            case 103:
                return 32;
            case 97:
                return 40964;
            case 143:
                return 16;
            case 160:
                return 12;
            case 165:
                return 36895;
            case 168:
                return 36866;
        }
        return 19;
    }

    /**
     * Lookup for state 30. Token 168 stays in 30 here instead of pushing, token 109 pops, and
     * 40478 is 0x9E1E, which pushes into 30 again with 30 kept.
     */
    private static int kindtest(int token)
    {
        switch(token){
            case 5:
            case 30:
            case 121:
            case 143:
            case 149:
            case 168:
            case 169:
                return 30;
            case 80:
                return 0;
            case 103:
            case 116:
                return 33;
            case 109:
                return 20;
            case 128:
                return 35;
            case 150:
                return 40478;
            case 255:
                return 34;
        }
        return 19;
    }

    /**
     * Lookup for state 35. Token 80 gives 35840, which is a push into 0 with 12 kept.
     */
    private static int schemaGlobalTypename(int token)
    {
        switch(token){
            case 80:
                return 35840;
            case 103:
            case 109:
            case 143:
                return 35;
            case 112:
                return 34;
        }
        return 19;
    }

    /**
     * Lookup for state 4. Five tokens stay in 4 and token 109 pops; any other token is an error.
     */
    private static int kindTestForPI(int token)
    {
        switch(token){
            case 109:
                return 20;
            case 121:
            case 143:
            case 168:
            case 169:
            case 202:
                return 4;
        }
        return 19;
    }

    /**
     * Lookup for state 33. It can return to 30 or 0 or pop with token 109; tokens 102 and 143 stay
     * in 33.
     */
    private static int closeKindTest(int token)
    {
        switch(token){
            case 28:
                return 30;
            case 80:
                return 0;
            case 102:
            case 143:
                return 33;
            case 109:
                return 20;
        }
        return 19;
    }

    /**
     * Three tokens move straight to 12. Any other token gets whatever state 12 returns, because
     * this line re-enters getTransitionCode, so this state accepts every token that state 12
     * accepts. Example: token 38 yields 32768, taken from operatorState.
     */
    private static int occurenceIndicator(int token)
    {
        switch(token){
            case 99:
            case 102:
            case 116:
                return 12;
        }
        return getTransitionCode(token, 12);
    }

    /**
     * Lookup for state 34. Token 80 leaves for 0, token 103 moves to 33, and three tokens stay in
     * 34.
     */
    private static int schemaContextStep(int token)
    {
        switch(token){
            case 5:
            case 143:
            case 256:
                return 34;
            case 80:
                return 0;
            case 103:
                return 33;
        }
        return 19;
    }

    /**
     * Lookup for state 18. Tokens 134 and 142 move to 12; 37407 (0x921F) and 37378 (0x9202) push
     * into 31 and 2 with 18 kept.
     */
    private static int varname(int token)
    {
        switch(token){
            case 134:
            case 142:
                return 12;
            case 165:
                return 37407;
            case 168:
                return 37378;
        }
        return 19;
    }

    /**
     * Lookup for state 11. Token 51 pops, token 66 moves to 1, and tokens 93 and 94 move to 7 and
     * 8. 35584 is 0x8B00, which pushes into 0 with 11 kept.
     */
    private static int startTag(int token)
    {
        switch(token){
            case 51:
                return 20;
            case 54:
            case 103:
            case 143:
                return 11;
            case 66:
                return 1;
            case 80:
                return 35584;
            case 93:
                return 7;
            case 94:
                return 8;
        }
        return 19;
    }

    /**
     * Lookup for state 1. Every push keeps 1 in bits 8 to 13: 33034 (0x810A) targets 10, 33024
     * (0x8100) targets 0, 33035 targets 11, 33033 targets 9 and 33029 targets 5. Token 53 moves to
     * 3 without a push.
     */
    private static int elementContent(int token)
    {
        switch(token){
            case 20:
                return 33034;
            case 22:
            case 23:
            case 81:
            case 100:
            case 107:
                return 1;
            case 53:
                return 3;
            case 80:
                return 33024;
            case 85:
                return 33035;
            case 138:
                return 33033;
            case 140:
                return 33029;
        }
        return 19;
    }

    /**
     * Lookup for state 3. Token 66 pops, and 33536 is 0x8300, which pushes into 0 with 3 kept.
     */
    private static int endTag(int token)
    {
        switch(token){
            case 66:
                return 20;
            case 80:
                return 33536;
            case 103:
            case 143:
                return 3;
        }
        return 19;
    }

    /**
     * Lookup for state 9. Token 22 stays and token 137 pops. There is no push code here, so
     * nothing nests inside this state.
     */
    private static int xmlComment(int token)
    {
        switch(token){
            case 22:
                return 9;
            case 137:
                return 20;
        }
        return 19;
    }

    /**
     * Lookup for state 2. 33282 (0x8202) pushes into 2 again with 2 kept, so this state can nest
     * inside itself. Tokens 167 and 169 pop, and 33311 (0x821F) pushes into 31.
     */
    private static int exprComment(int token)
    {
        switch(token){
            case 22:
                return 2;
            case 165:
                return 33311;
            case 167:
            case 169:
                return 20;
            case 168:
                return 33282;
        }
        return 19;
    }

    /**
     * Lookup for state 31. Tokens 103 and 166 stay in 31 and token 167 pops.
     */
    private static int extKey(int token)
    {
        switch(token){
            case 103:
                return 31;
            case 166:
                return 31;
            case 167:
                return 20;
        }
        return 19;
    }

    /**
     * Lookup for state 5. Only token 98 is accepted, and it moves to 6.
     */
    private static int processingInstruction(int token)
    {
        switch(token){
            case 98:
                return 6;
        }
        return 19;
    }

    /**
     * Lookup for state 6. Token 22 stays and token 139 pops.
     */
    private static int processingInstructionContent(int token)
    {
        switch(token){
            case 22:
                return 6;
            case 139:
                return 20;
        }
        return 19;
    }

    /**
     * Lookup for state 10. Token 21 pops and token 22 stays.
     */
    private static int cdataSection(int token)
    {
        switch(token){
            case 21:
                return 20;
            case 22:
                return 10;
        }
        return 19;
    }

    /**
     * Lookup for state 8. Token 25 returns to 11, and 34816 is 0x8800, which pushes into 0 with 8
     * kept. This mirrors state 7, which uses tokens 55 and 24 in place of 56 and 25.
     */
    private static int quotAttributeContent(int token)
    {
        switch(token){
            case 22:
            case 23:
            case 56:
            case 81:
            case 100:
            case 107:
                return 8;
            case 25:
                return 11;
            case 80:
                return 34816;
        }
        return 19;
    }

    /**
     * Lookup for state 7. Token 24 returns to 11, and 34560 is 0x8700, which pushes into 0 with 7
     * kept.
     */
    private static int aposAttributeContent(int token)
    {
        switch(token){
            case 22:
            case 23:
            case 55:
            case 81:
            case 100:
            case 107:
                return 7;
            case 24:
                return 11;
            case 80:
                return 34560;
        }
        return 19;
    }

    /**
     * Lookup for state 25. It has no pop or push code: the state leaves only by moving to 12 or 0.
     */
    private static int adminQName(int token)
    {
        switch(token){
            case 27:
            case 103:
            case 143:
                return 25;
            case 31:
            case 45:
            case 75:
            case 121:
                return 12;
            case 207:
                return 0;
        }
        return 19;
    }

    /**
     * Lookup for state 24. Six tokens stay, and token 109 moves to state 0 rather than popping.
     */
    private static int wordList(int token)
    {
        switch(token){
            case 3:
            case 28:
            case 83:
            case 121:
            case 143:
            case 202:
                return 24;
            case 109:
                return 0;
        }
        return 19;
    }

    /**
     * Lookup for state 22. Tokens 27 and 143 stay, token 121 moves to 12, and tokens 202 and 207
     * move to 0.
     */
    private static int admin(int token)
    {
        switch(token){
            case 27:
            case 143:
                return 22;
            case 121:
                return 12;
            case 202:
            case 207:
                return 0;
        }
        return 19;
    }

    /**
     * Lookup for state 23. Token 3 moves to 27, seven tokens move to 0 (109 among them, as a plain
     * move and not a pop), and five tokens stay.
     */
    private static int update(int token)
    {
        switch(token){
            case 3:
                return 27;
            case 27:
            case 109:
            case 184:
            case 189:
            case 201:
            case 207:
            case 226:
                return 0;
            case 104:
            case 121:
            case 143:
            case 187:
            case 188:
                return 23;
        }
        return 19;
    }

    /**
     * Lookup for state 26. Token 143 stays, and tokens 121 and 202 move to 12.
     */
    private static int updateEnd(int token)
    {
        switch(token){
            case 121:
            case 202:
                return 12;
            case 143:
                return 26;
        }
        return 19;
    }

    /**
     * Lookup for state 27. Token 143 stays and token 202 returns to 23.
     */
    private static int updateNCName(int token)
    {
        switch(token){
            case 143:
                return 27;
            case 202:
                return 23;
        }
        return 19;
    }

    /**
     * Lookup for state 28. Token 103 returns to 23 and three tokens stay in 28.
     */
    private static int updateQName(int token)
    {
        switch(token){
            case 103:
                return 23;
            case 143:
            case 168:
            case 169:
                return 28;
        }
        return 19;
    }

    /**
     * Lookup for state 29. Five tokens stay, twenty move to 12, and nothing leads back to 0.
     */
    private static int prologOptions(int token)
    {
        switch(token){
            case 28:
            case 54:
            case 143:
            case 168:
            case 169:
                return 29;
            case 49:
            case 50:
            case 75:
            case 101:
            case 121:
            case 122:
            case 163:
            case 164:
            case 176:
            case 216:
            case 218:
            case 219:
            case 221:
            case 230:
            case 246:
            case 247:
            case 248:
            case 249:
            case 263:
            case 272:
                return 12;
        }
        return 19;
    }

    /**
     * Lookup for state 36. Tokens 89, 172 and 173 move to 37, and token 231 moves to 0.
     */
    private static int importService(int token)
    {
        switch(token){
            case 7:
            case 28:
            case 54:
            case 103:
            case 121:
            case 143:
                return 36;
            case 89:
            case 172:
            case 173:
                return 37;
            case 231:
                return 0;
        }
        return 19;
    }

    /**
     * Lookup for state 37. Token 143 stays and token 202 returns to 36.
     */
    private static int importServiceNS(int token)
    {
        switch(token){
            case 143:
                return 37;
            case 202:
                return 36;
        }
        return 19;
    }

    /**
     * Lookup for state 38. Token 80 gives 35840, which is a push into 0 with 12 kept, and token
     * 104 moves to 0 without a push.
     */
    private static int fullTextDefault(int token)
    {
        switch(token){
            case 31:
            case 43:
            case 45:
            case 75:
            case 121:
            case 134:
            case 277:
            case 278:
            case 279:
            case 280:
            case 281:
                return 12;
            case 42:
            case 83:
            case 143:
            case 269:
            case 325:
                return 38;
            case 80:
                return 35840;
            case 104:
                return 0;
        }
        return 19;
    }
}
