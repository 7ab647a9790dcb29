/*
 * Builds one output hex image from a kernel and the listed zone images, driven by the options that
 * TargetConfig parses first. The kernel comes from an explicit path or, failing that, a built-in
 * resource chosen by platform. Only the kernel's first section is kept. Each zone image's sections
 * are logged, checked for overlap against everything collected so far, then appended, so the
 * output list holds the kernel header first and then zones in input order. A SystemConfig read
 * from the config path must cover every zone that has an input file. It is then patched into the
 * kernel before the image hash is written and the collected sections are saved.
 */
package com.seldedex.multizone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArmV7mImage;
import unnamed.HexMemoryPatcher;
import unnamed.Isa;
import unnamed.Log;
import unnamed.LogLevel;
import unnamed.MemoryImage;
import unnamed.Platform;
import unnamed.Section;
import unnamed.SystemConfig;
import unnamed.TargetConfig;

public final class Main {

	public static void main(String[] args) {
		final long startTime = System.currentTimeMillis();
		
		// Must run before anything else here, because every later step reads its settings back
		// through TargetConfig getters.
		TargetConfig.parseArgs(args);
                
                // Verbose takes precedence over quiet: with both set the level is ALL; with
                // neither it is INFO.
                Log.setLevel(TargetConfig.isVerbose() ? LogLevel.ALL : TargetConfig.isQuiet() ? LogLevel.ERROR : LogLevel.INFO);
                
                Log.info("=====================================================================\n");
        	Log.info("                     MultiZone\u00AE Security Configurator                \n");
        	Log.info("    Copyright\u00A9 2020 Example Devices, Ltd. - All Rights Reserved      \n");
        	Log.info("=====================================================================\n");
                Log.info("This version of MultiZone\u00AE Security is meant for evaluation purposes \n");
        	Log.info("only. As such, use of this software is governed by the Evaluation    \n");
        	Log.info("License. There may be other functional limitations as described in   \n");
        	Log.info("the evaluation SDK documentation. The commercial version of the      \n");
        	Log.info("software does not have these restrictions.                           \n");
        	Log.info("=====================================================================\n");

		Log.debug("%s \n", TargetConfig.describe());

		for(String path: TargetConfig.getZones()) 
                    Log.debug("input file: %s \n", path);
		
		Log.debug("output file: %s \n", TargetConfig.getOutputPath());
		
		if (TargetConfig.getKernelPath() != null)
			Log.debug("kernel file: %s \n", TargetConfig.getKernelPath());
		
		// kernel is loaded first
                final List sections = new ArrayList();
                // An explicit kernel path always wins; otherwise the platform picks a built-in
                // resource marked by the "jar:" prefix, and a platform not listed gets null.
                final String kernelPath = (TargetConfig.getKernelPath() != null) ? TargetConfig.getKernelPath() :
                                          (TargetConfig.getArch() == Platform.E21    ) ? "jar:HZrfchdk.rsa"    :
                                          (TargetConfig.getArch() == Platform.E31    ) ? "jar:nySAadWh.rsa"    :
                                          (TargetConfig.getArch() == Platform.S51    ) ? "jar:YwKcGTxY.rsa"    :
                                          (TargetConfig.getArch() == Platform.X300   ) ? "jar:LjPAYsyU.rsa"    :
                                          (TargetConfig.getArch() == Platform.U540   ) ? "jar:DkwUWqaA.rsa"    :
                                          (TargetConfig.getArch() == Platform.E902   ) ? "jar:pCPmDXLV.rsa"    :
                                          (TargetConfig.getArch() == Platform.STM32F767) ? "jar:fsTYeOLz.rsa"  :
                                          (TargetConfig.getArch() == Platform.ATSAME70 ) ? "jar:gtRcSafV.rsa"   :
                                          (TargetConfig.getArch() == Platform.IMXRT1020) ? "jar:PMwdHtLr.rsa"   : 
                                          (TargetConfig.getArch() == Platform.EKRA6M3  ) ? "jar:HRKGnHhx.rsa"   :
                                          (TargetConfig.getArch() == Platform.GD32307  ) ? "jar:gnHFudvY.rsa"   :
                                          (TargetConfig.getArch() == Platform.IMX8QM   ) ? "jar:aK3V9dHq.rsa"   : null;
                
		// The "jar:" prefix is what separates a built-in kernel from a user file; only a built-in
		// one has its reserved ranges logged, with inclusive ends, so base 0x80000000 with size
		// 0x10000 prints as 0x80000000 - 0x8000FFFF.
		if(!kernelPath.startsWith("jar:")) {
                    Log.debug("loading %s \n", kernelPath);
                } else {
                    Log.debug("loading kernel \n"); 
                    // notify reserved areas for debugging
                    for(int i=0;i<TargetConfig.getArch().ranges.length;i++)
                        Log.debug("kernel reserved memory [0x%08x - 0x%08x]\n", TargetConfig.getArch().getBase(i), TargetConfig.getArch().getBase(i) + TargetConfig.getArch().getSize(i) - 1L);
                }
                
                // The kernel patcher is kept for the whole run because it is patched and hashed
                // again after the config is loaded.
                final HexMemoryPatcher kernelPatcher = new HexMemoryPatcher(kernelPath);
                // process must run before getEntries, which supplies the section taken next.
                kernelPatcher.process();

                // only the kernel's first section goes into the output
                Section kernelHeader = (Section) kernelPatcher.getEntries().get(0);
                Log.info("Loader : section %d address 0x%08x size 0x%08x \n", 0, kernelHeader.address, kernelHeader.data.length);
                sections.add(kernelHeader);
                
                // repeat for each application
		for(int i=0;i<TargetConfig.getZones().size();i++) {
                    final String appPath = TargetConfig.getZones().get(i);
                    Log.debug("loading %s \n", appPath);
                    
                    // A platform whose ISA is ARMV7M reads zones through ArmV7mImage; every other
                    // ISA reuses the hex reader used for the kernel.
                    final MemoryImage image = (TargetConfig.getArch().isa == Isa.ARMV7M) ? new ArmV7mImage(appPath) : new HexMemoryPatcher(appPath);
                    image.process();
                    
                    // overlap check
                    for(int j=0;j<image.getEntries().size();j++) {
                        final Section next = (Section) image.getEntries().get(j);         
			// Zones are numbered from 1 in the log so that the kernel, printed above as "Loader"
			// section 0, keeps its own label.
			Log.info("Zone %d : section %d address 0x%08x size 0x%08x \n", i+1, j, next.address, next.data.length);
                        // The list holds only the kernel header and earlier zones' sections,
                        // because this image's sections are appended after the loop; sections
                        // inside one image are never compared with each other.
                        for(Iterator k = sections.iterator(); k.hasNext(); ) {
                            final Section other = (Section) k.next();
                            // Ends are inclusive: a section at 0x1000 of size 0x100 ends at
                            // 0x10FF, so another starting at 0x1100 passes the first test and
                            // counts as disjoint.
                            if( !( (other.address > next.address + next.data.length - 1L) ||
                                   (next.address > other.address + other.data.length - 1l) )) 
                                     Log.error("overlapping sections %s %s.\n", next.toString(), other.toString());
			}
                    }

                    // finish is called only after the overlap check and before the entries are
                    // added to the output list.
                    if(image instanceof ArmV7mImage) ((ArmV7mImage) image).finish();
                    
                    // add zone sections
                    sections.addAll(image.getEntries());
		}
                
		// zone configuration is described in a SystemConfig file
                Log.debug("loading %s \n", TargetConfig.getConfigPath());
                final SystemConfig systemConfig = new SystemConfig(TargetConfig.getConfigPath());
                Log.debug("config \n%s", systemConfig.toString());
                
                // the config record must capture what was defined earlier
                for(int i=0;i<TargetConfig.getZones().size();i++) if(systemConfig.zones[i] == null) Log.error("missing configuration for zone %d. \n", i+1);
                
                Log.debug("configuring kernel \n", TargetConfig.getOutputPath());
		// Patching needs the parsed config, so it can only follow the SystemConfig load and
		// therefore all the zone loading above.
		kernelPatcher.patchSymbols(systemConfig);

                // Called after patchSymbols, on the same kernel patcher.
                kernelPatcher.writeImageHash();
                
		Log.debug("writing %s \n", TargetConfig.getOutputPath());
		// A separate patcher writes the collected sections, kernel header first, to the output
		// path.
		new HexMemoryPatcher(TargetConfig.getOutputPath(), sections).writeHexFile();
		
		final long endTime = System.currentTimeMillis();

		// The end time is formatted as local HH:mm:ss, followed by the elapsed milliseconds since
		// startup.
		Log.info("\n%s Build Finished (took %dms) \n", new SimpleDateFormat("HH:mm:ss").format(endTime), endTime-startTime);

		// Exits explicitly with status 0 once the output has been written.
		System.exit(0);
    }
}
