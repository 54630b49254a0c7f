/* Stand-in for the host platform (kd.bos): the early-warning write-out plug-in, handed the rows found. */
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnWriteOut {
    void writeOut(DynamicObjectCollection dataEntities, EarlyWarnContext context);
}
