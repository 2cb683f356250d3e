// Stand-in for the host platform (kd.bos): the base class of permission upgrade steps.
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
