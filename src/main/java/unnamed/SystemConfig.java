/*
 * Reads a line-based key=value file describing up to four zones, optional per-hart PMP specs and a
 * timer tick, then checks the result. Parsing keeps a cursor on the current parent, which is a
 * zone opened by "zone=" or a hart spec opened by "hart=", and on the current region. "base" opens
 * a region under that parent, and "size", "rwx" and "load" fill in the most recent one, so they
 * must follow a base. Problems are reported through Log rather than thrown, including any
 * exception caught around the whole parse. The constructor then runs validate on whatever was
 * stored.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** capture the user's intent of using mpu and which areas of memory are "special"
 *
 */
public final class SystemConfig {
    /**
     * Set by "tick=" to a value from 0 to 1000 inclusive; stays 0 when the file has no tick line.
     */
    int tickPeriod = 0;
    
    // multi-zone
    public final Hart[] zones = new Hart[4];
    
    /**
     * Arrays.asList wraps the live array, so this read-only view still shows later writes to
     * zones, and undefined zones appear in it as null.
     */
    public final List getZones() { return Collections.unmodifiableList(Arrays.asList(zones)); }

    // pmp
    final PmpSpec[] harts = new PmpSpec[TargetConfig.getArch().hartCount];
    
    /**
     * validate runs on whatever parse managed to store, even if parse logged errors along the way.
     */
    public SystemConfig(String path) {
        // [zone1,..[range1]..] | [hart1 = [range1, range2]..]
        parse(path);
        validate();
    }

    private void parse(String path) {
        try {
            Scanner scanner = new Scanner(new File(path));

            // current zone, hart and range being parsed
            Hart mz = null;
            // Hart spec that new ranges attach to when no zone is open; cleared whenever a zone
            // line is read.
            PmpSpec mp = null;
            // Most recently created region; "size", "rwx" and "load" all write into it.
            Region pR = null;
            
            // Number of ranges already stored in the current parent; it stays -1 until the first
            // zone or hart line, and each of those resets it to 0.
            int rangeIndex = -1;
            
            // line number for error messages
            int lineNo = 0;

            while (scanner.hasNextLine()) {
                // strip whitespace(s)
                String line = scanner.nextLine().trim();
                // Counted before blank and comment lines are skipped, so the numbers in messages
                // match the physical lines of the file.
                lineNo++;
                
                // strip whitespace and comment(s)
                String stripped = line.replaceAll("\\s+", "").split("#", -1)[0].toLowerCase();
               
                // Blank and comment-only lines produce no entries.
                if(stripped.length() == 0) continue;
                
                Log.debug("cfg > %s \n", stripped);
                
                // One line may hold several entries separated by ';', for example
                // "zone=1;base=0x20000000;size=4k;rwx=rx".
                for(String entry : stripped.split(";")) {
                    String[] token = entry.split("=");
                    
                    // Each entry must contain exactly one '=', splitting it into one key and one
                    // value.
                    if(token.length != 2) Log.error("invalid config entry: %s \n", entry);

                    final String key = token[0];
                    final String val = token[1];

                    switch(key) {
                        case "zone":
                            // A non-numeric value makes Integer.parseInt throw
                            // NumberFormatException, which the generic catch below logs.
                            int zone = Integer.parseInt(val);
                            // Zone numbers 1 to 4 map to slots 0 to 3; repeating a number replaces
                            // the earlier zone together with its ranges.
                            if(zone > 0 && zone <= zones.length) {
                                mz = new Hart();
                                zones[zone-1] = mz;
                                rangeIndex = 0;
                                
                                // Clearing the hart spec makes the following base lines attach to
                                // this zone.
                                mp = null;
                            } else {
                                Log.error("%s (%d) - Invalid zone number %d, range 1 to %d.\n", path, lineNo, zone, zones.length);
                            }
                           break;
                        case "tick":
                            int tick = Integer.parseInt(val);
                            // Both ends are allowed, so 0 and 1000 are valid tick values.
                            if(tick >= 0 && tick <= 1000)
                                tickPeriod = tick;
                            else
                                Log.error("%s (%d) - Invalid tick value %d, range 0 to 1000.\n", path, lineNo, tick);
                            break;
                        case "base":
                            // The number of ranges per zone or hart is capped by the platform's
                            // PMP region count. A range attaches to the current zone, otherwise to
                            // the current hart spec.
                            if(rangeIndex < TargetConfig.getArch().pmpRegionCount) {
                                // The region is created before its parent is checked, so later
                                // size or rwx lines still have a region to fill.
                                pR = new Region();
                                
                                // store in parent - must have a valid parent!
                                if(mz != null) mz.entries[rangeIndex++] = pR;                                    
                                else if(mp != null) mp.entries[rangeIndex++] = pR;
                                else Log.error("%s (%d) - Range has no parent: \"%s\".\n", path, lineNo, line);
                                
                                // Long.decode accepts "0x" hex and treats a leading 0 as octal, so
                                // "010" is 8, not 10.
                                pR.address = Long.decode(val);
                            } else {
                                Log.error("%s (%d) - Too many regions, max %d.\n", path, lineNo, TargetConfig.getArch().pmpRegionCount);
                            }

                            // ARMV7M needs 32-byte alignment and other ISAs 4, so 0x20000010 is
                            // rejected on ARMV7M (16 mod 32) but accepted elsewhere.
                            int align = TargetConfig.getArch().isa == Isa.ARMV7M ? 32 : 4;
                            
                            if(pR.address % align != 0)
                               Log.error("%s (%d) - Invalid address %s, must be aligned to %d.\n", path, lineNo, val, align); 
                            break;
                        case "size":
                            // Only the last character picks a binary multiplier: "4k" gives 4 ×
                            // 1024 = 4096 and "2m" gives 2 × 1048576; with no suffix the
                            // multiplier is 1.
                            pR.size = val.endsWith("k") ? 1L<<10 : val.endsWith("m") ? 1L<<20 : val.endsWith("g") ? 1L<<30 : val.endsWith("t") ? 1L<<40 : 1L;              
                            // The suffix letters are removed before decoding, so the number may
                            // still be hex: "0x10k" gives 16 × 1024 = 16384.
                            pR.size *= Long.decode(val.replace("k","").replace("m","").replace("g","").replace("t",""));
                            
                            // validate size
                            int minSize = TargetConfig.getArch().isa == Isa.ARMV7M ? 32 : 4;
                            int alignSize = TargetConfig.getArch().isa == Isa.ARMV7M ? 32 : 4;
                            
                           // On ARMV7M, size 16 fails the minimum of 32, and size 48 passes it but
                           // fails alignment because 48 mod 32 = 16.
                           if(pR.size < minSize) {
                                    Log.error("%s (%d) - Invalid size %s, min %d.\n", path, lineNo, val, minSize);
                            } else if(pR.size % alignSize != 0) {
                                    Log.error("%s (%d) - Invalid size %s, must be aligned to %d.\n", path, lineNo, val, alignSize);
                            }
                            break;
                        case "rwx":
                            // security policy
                            String policy = val.equals("---") ? "$$$" : val;
                            // Each Access constant name is compared without regard to case, so
                            // "rx" matches RX.
                            for (Access access : Access.values()) {
                                if (access.name().equalsIgnoreCase(policy)) pR.access = access;
                            }
                            // access stays null only when no constant name matched the policy.
                            if (pR.access == null)
                                Log.error("%s (%d) - Invalid rwx policy %s.\n", path, lineNo, policy);
                            break;
                        case "load":
                            // A load address is rejected outright on the S51 platform.
                            if(TargetConfig.getArch() != Platform.S51) {
                                pR.loadAddress = Long.decode(val);
                                // Right after the first base of a parent, rangeIndex has already
                                // been incremented to 1, so "load" is accepted only on that
                                // parent's first range.
                                if(rangeIndex != 1) Log.error("%s (%d) - Invalid load %s, not 1st range.\n", path, lineNo, val);
                            } else {
                                Log.error("%s (%d) - Invalid entry %s.\n", path, lineNo, entry);
                            }
                            break;
                        case "hart":
                        	// Listed harts share one PmpSpec object, so "hart=1,2" makes harts[1]
                        	// and harts[2] refer to the same spec.
                        	String[] harts = val.split(",");
                            mp = new PmpSpec();
                            rangeIndex = 0;
                            for(String ndx: harts) {
                                int id = Integer.parseInt(ndx);
                                // The id must be at least 1 and below hartCount, so slot 0 of
                                // harts is never filled by this loop.
                                if(id > 0 && id < TargetConfig.getArch().hartCount) this.harts[id] = mp;
                                else Log.error("%s (%d) - Invalid hart number %d, range 1 to %d.\n", path, lineNo, id, TargetConfig.getArch().hartCount);
                            }                       	
                            
                            // Closing the zone makes the following base lines attach to the hart
                            // spec.
                            mz = null;
                            break;
                        case "irq":
                        	// Several IRQs may be listed comma-separated, and each one is checked
                        	// on its own.
                        	for(String irqstr: val.split(",")) {
	                            int irq = Integer.parseInt(irqstr);
	                            // irq sanity
	                            if(TargetConfig.getArch().isa == Isa.ARMV7M) {
                                    // On ARMV7M the accepted numbers are 16 to 127, which matches
                                    // the 128-bit range that validate scans.
                                    if (irq >= 16 && irq <= 127) {
	                            		// setBit's result is assigned back into the zone's mask.
	                            		mz.irqMask = mz.irqMask.setBit(irq);
                            		} else {
                                        Log.error("%s (%d) - Invalid irq number %d, range [16-127]\n", path, lineNo, irq);
                            		}                            		
	                            } else {
			                        // Other ISAs accept only 11 or 16 to 31.
			                        if((irq == 11) || (irq >= 16 && irq <= 31)) { 
			                        	mz.irqMask = mz.irqMask.setBit(irq);
			                        } else {
			                            Log.error("%s (%d) - Invalid irq number %d, range 11 | [16-31]\n", path, lineNo, irq);
			                        }                        	
	                            }
	                            
	                    	}
                            break;
                         default:
                           Log.error("%s (%d) - Invalid entry %s.\n", path, lineNo, entry);
                    }
                }
            }

            scanner.close();
        } catch(FileNotFoundException fnf) {
            // A missing file is logged with its path, and parsing ends with nothing stored.
            Log.error("can't open %s \n", path);
        } catch(Exception ex) {
            // Any other exception, such as NumberFormatException from a malformed number, is
            // logged with the file path and its lowercased message.
            Log.error("%s - %s %s.\n", path, ex.getClass().getSimpleName(), ex.getMessage().toLowerCase());
        }
    }

    private void validate() {
        // irq
        int[] irqUsage = new int[128];

        // basic sanity
        for(int i=0;i<zones.length;i++) {
            Hart next = zones[i];
            // Checking stops at the first undefined zone, so zone 3 is not validated when zone 2
            // is missing.
            if(next == null) break;
            
            // irq no double-counting
            for(int j=0;j<128;j++) if(next.irqMask.testBit(j)) {
                // A later zone asking for an IRQ is reported along with the zone that already owns
                // it, for example "zone 2 - irq 20 already assigned to zone 1".
                if(irqUsage[j] != 0) Log.error("zone %d - irq %d already assigned to zone %d.\n", i+1, j, irqUsage[j]);
                else irqUsage[j] = i+1;
            }
            
            for(int j=0;j<next.entries.length;j++) {
                Region pR = next.entries[j];
                // An empty first slot means the zone has no ranges; an empty later slot ends that
                // zone's range list.
                if(pR == null) {
                    if(j==0) Log.error("zone %d - no range definition.\n", i + 1);
                    else break;
                }
                
                // Only a warning: a first range without rx or rwx is still accepted.
                if(j == 0 && pR.access != Access.RX && pR.access != Access.RWX) {
                    Log.warn("zone %d range %d - should include 'rx' policy.\n", i+1, j+1);
                }
                
                // The exclusive end is compared with 2^wordSize: on a 32-bit arch, base 0xFFFFF000
                // with size 0x2000 ends at 0x100001000, which is too large, while a range ending
                // exactly at 0x100000000 passes.
                if(pR.address + pR.size > Math.pow(2, TargetConfig.getArch().wordSize))
                    Log.error("zone %d range %d - too large for %d-bit arch.\n", i+1, j+1, TargetConfig.getArch().wordSize);

                // kernel memory check
                if(TargetConfig.getKernelPath() == null) for(int k=0;k<TargetConfig.getArch().ranges.length;k++) {
                	long baseA = pR.address;
                	long baseB = pR.address + pR.size;
                	
                    long rangeA = TargetConfig.getArch().getBase(k);
                    // Both ranges are half-open: a range at 0x8000FF00 of size 0x100 hits reserved
                    // [0x80000000, 0x80010000), while one starting at 0x80010000 does not.
                    long rangeB = TargetConfig.getArch().getBase(k)+TargetConfig.getArch().getSize(k);
                	
                	// any overlap of [baseA..baseB) with [rangeA..rangeB) is a problem; both ends are exclusive
					if(baseA < rangeB && rangeA < baseB) 
						Log.error("zone %d range %d - kernel reserved [0x%08X - 0x%08X]\n", i+1, j+1, rangeA, rangeB);
                }

                // overlap check against the ranges defined before this one
                overlap:
                for(int z=0;z<zones.length;z++)
                    for(int r=0;r<zones[z].entries.length;r++) {
                        // Stops at the current range, so each pair of ranges is compared once,
                        // always against ranges that come earlier in zone-then-range order.
                        if (z == i && r == j) break overlap;
                        if (zones[z]!=null && zones[z].entries[r] != null) {
                        	// The names cross over: baseA and rangeB belong to the earlier range,
                        	// while rangeA and baseB belong to the current one, and all the ends
                        	// are inclusive.
                        	long baseA = zones[z].entries[r].address;
                        	long baseB = zones[i].entries[j].address + zones[i].entries[j].size - 1;
                        	long rangeA = zones[i].entries[j].address;
                        	// Earlier [0x1000, 0x1FFF] and current base 0x1FFF of size 1 overlap,
                        	// because 0x1000 <= 0x1FFF and 0x1FFF <= 0x1FFF; an overlap here is
                        	// only a warning.
                        	long rangeB = zones[z].entries[r].address + zones[z].entries[r].size - 1;

							// any overlap of the two ranges is a problem
							if((baseA <= baseB) && (rangeA <= rangeB))
								Log.warn("zone %d range %d overlaps zone %d range %d.\n", i + 1, j + 1, z + 1, r + 1);
                        }
                    }
            }
       }
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format("Tick %d \n", tickPeriod));
        
        for(int i=0;i<zones.length;i++) {
            // Undefined zones are skipped, and the remaining zones are labeled from 1.
            if(zones[i]==null) continue;
            
        	buffer.append(String.format("Zone%d \n", i+1));
            buffer.append(zones[i].toString());
        }
  
        return buffer.toString();
    }
}
